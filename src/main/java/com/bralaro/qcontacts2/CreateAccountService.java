/*
 * Makes the account manager's calls reach an authenticator for the sync account. onCreate builds
 * one Authenticator per service instance, and onBind hands out its binder, so every bind to that
 * instance talks to the same object. The sync code gets its Account from GetAccount.
 */
package com.bralaro.qcontacts2;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator of the account type QContactUtil.ACCOUNT_TYPE. The one account that the contact
 * key sync runs under is added by QContactUtil.CreateSyncAccount and holds no credentials, so
 * every request for a token or a credential is refused.
 */
public class CreateAccountService extends Service {
	private Authenticator authenticator;

	public static Account GetAccount(Context context) {
		// A new Account object on each call, but Account equality goes by name and type, so it
		// matches the account already added under those values.
		return new Account(QContactUtil.ACCOUNT_NAME, QContactUtil.ACCOUNT_TYPE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onBind depends on this field being set, which holds because Android runs onCreate before
		// any bind.
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder comes from AbstractAccountAuthenticator and carries the account manager's
		// calls to the methods below.
		return authenticator.getIBinder();
	}

	public static class Authenticator extends AbstractAccountAuthenticator {

		public Authenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			// Returns null and leaves response unused, so this path builds no Bundle for a new
			// account.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
				Bundle options) throws NetworkErrorException {
			// Also null and response unused: the account holds no password to confirm.
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
				String[] features) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}
	}
}
