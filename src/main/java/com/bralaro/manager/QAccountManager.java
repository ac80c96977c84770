/*
 * A singleton that stores the logged-in account's fields in the shared "Settings" preferences,
 * each under the name of an AccountInfoItem constant. Key material comes from QKeyManager, and the
 * device list comes from the per-account SNManager. getAccountInfo maps an AccountInfoItem to its
 * getter. setLogout asks the server to log out, then resets timeout, device, auth-mode, key and
 * lock state held by other managers before removing every AccountInfoItem key.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.bralaro.AccountInfoItem;
import com.bralaro.QlibServiceCaller;
import com.bralaro.qplatform.QConfig;
import com.bralaro.register.TmpRegisterInfo;

import java.security.Key;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import utils.ReusableUtil;

public class QAccountManager {
	/**
	 * Every preference key is the name of its enum constant, so the removal loop in setLogout,
	 * which walks AccountInfoItem.values(), erases all of these fields.
	 */
	private String key_account_type = AccountInfoItem.account_type
			.name();
	private String key_email = AccountInfoItem.email.name();
	private String key_facebook = AccountInfoItem.facebook
			.name();
	private String key_login_account_id = AccountInfoItem.login_account_id
			.name();
	private String key_mobile = AccountInfoItem.mobile.name();

	private String key_nick_name = AccountInfoItem.nick_name
			.name();

	private String key_openfire_address = AccountInfoItem.openfire_address
			.name();
	private String key_session_id = AccountInfoItem.session_id
			.name();
	private String key_user_name = AccountInfoItem.user_name
			.name();
	private String key_XMPP_address = AccountInfoItem.XMPP_address
			.name();
	private String key_XMPP_password = AccountInfoItem.XMPP_password
			.name();
	private static QAccountManager me = null;
	private AuthTimeoutManager authTimeoutManager;
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	private QKeyManager qmLoginKey;
	private Context context;

	private static final String TAG = QAccountManager.class.getSimpleName();

	/**
	 * Lazily creates the instance without synchronization and keeps the Context from the first
	 * call for the life of the process.
	 */
	public static QAccountManager getInstance(Context context) {
		if (me == null) {
			me = new QAccountManager(context);
		}
		return me;
	}

	/**
	 * The AuthTimeoutManager and QKeyManager singletons are captured once here and reused by
	 * setLogout and the key getters.
	 */
	private QAccountManager(Context context) {
		this.context = context;
		authTimeoutManager = AuthTimeoutManager.getInstance(context);
		qmLoginKey = QKeyManager.getInstance(context);

		settings = context.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		edit = settings.edit();
	}

	public int getAccountType() {
		// An unset type reads as AccountType.None (3), so isHasLoginAccount is false until
		// setAccountType stores another value.
		return settings.getInt(key_account_type, AccountType.None);
	}

	public String getEmail() {
		return settings.getString(key_email, "");
	}

	public KeyPair getKeyPair() {
		// Builds a new KeyPair on each call from QKeyManager's current public and private keys.
		return new KeyPair(QKeyManager.getInstance(context).getPublicKey(),
				QKeyManager.getInstance(context).getPrivateKey());
	}

	public String getLoginAccountId() {
		return settings.getString(key_login_account_id, "");
	}

	public String getMobile() {
		return settings.getString(key_mobile, "");
	}

	public String getNickName() {
		return settings.getString(key_nick_name, "");
	}

	public boolean isBralaRoUser() {
		return settings.getInt(key_account_type, AccountType.None) == AccountType.BralaRoUser;
	}

	public boolean isHasLoginAccount() {
		return (settings.getInt(key_account_type, AccountType.None) != AccountType.None);
	}

	public boolean isLocalUser() {
		return (settings.getInt(key_account_type, AccountType.None) == AccountType.LocalUser);
	}

	public void setEmail(String email) {
		edit.putString(key_email, email).commit();
	}

	public void setFacebook(String facebook) {
		edit.putString(key_facebook, facebook).commit();
	}

	public void setLoginAccountId(String login_account_id) {

		edit.putString(key_login_account_id, login_account_id).commit();
	}

	public void setAccountType(int bralaRoUser) {
		edit.putInt(key_account_type, bralaRoUser).commit();

	}

	/**
	 * Logs out remotely first, waiting at most 5 seconds on the returned AsyncTask, which blocks
	 * the calling thread. A timeout, an error or a null map is only logged, and local cleanup runs
	 * in every case.
	 */
	public void setLogout() {
		try {
			QAccountManager qAccountManager = QAccountManager
					.getInstance(context);
			AsyncTask at = QlibServiceCaller.getInstance().logout(
					context,
					"",
					"",
					"",
					"",
					qAccountManager.getLoginAccountId());
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) at.get(5,
					TimeUnit.SECONDS);
			ReusableUtil.Log(TAG, "map keys = " + map.keySet());
		} catch (Exception ex) {
			ReusableUtil.Log(TAG, ex);
		}
		// The account id is read before the AccountInfoItem keys are removed below, because
		// SNManager looks up that account's serial-number store by it.
		String currentAccount = getLoginAccountId();
		edit.putInt(key_account_type, AccountType.None).commit();
		// Logging out also resets the auth timeout to the s30 preset and turns auth auto mode back
		// on.
		authTimeoutManager.save(AuthTimeoutManager.Value.s30);

		SNManager.findSNManager(context, currentAccount).cleanAll();

		TmpRegisterInfo.clearDeviceList();
		AuthModeManager.getInstance(context).setAutoMode(true);
		qmLoginKey.clean();
		// The screen, app and call lock flags are switched off in the same preferences file.
		edit.putBoolean(QConfig.QFeature.ScreenLock, false).commit();
		edit.putBoolean(QConfig.QFeature.AppLock, false)
				.commit();
		edit.putBoolean(QConfig.QFeature.CallLock, false)
				.commit();

		// Removes every AccountInfoItem key, including account_type set to None above; after this,
		// getAccountType still returns None through its default. Each removal commits separately.
		for (int i = 0; i < AccountInfoItem.values().length; i++) {
			ReusableUtil.Log(TAG, AccountInfoItem.values()[i].name());
			edit.remove(AccountInfoItem.values()[i].name()).commit();
		}
	}

	public void setMobile(String tel) {
		edit.putString(key_mobile, tel).commit();
	}

	public void setNickName(String nickName) {
		edit.putString(key_nick_name, nickName).commit();
	}

	public void setOpenfireAddress(String openfire_address) {
		edit.putString(key_openfire_address, openfire_address).commit();

	}

	public void setSessionId(String session_id) {
		edit.putString(key_session_id, session_id).commit();

	}

	public void setUserName(String user_name) {
		edit.putString(key_user_name, user_name).commit();

	}

	public void setXmppAddress(String xMPP_address) {
		edit.putString(key_XMPP_address, xMPP_address).commit();

	}

	public void setXmppPassword(String xMPP_password) {
		edit.putString(key_XMPP_password, xMPP_password).commit();

	}

	public static class AccountType {
		/**
		 * Account types are stored as plain ints under account_type: 1 local, 2 BralaRo, 3 none.
		 */
		public static int BralaRoUser = 2;
		public static int LocalUser = 1;
		public static int None = 3;
	}

	/**
	 * Returns the matching getter's value; account_type comes back as an Integer, device_list as
	 * an ArrayList, the others as Strings, and an item with no branch here returns null.
	 */
	public Object getAccountInfo(AccountInfoItem item) {
		Object result = null;
		if (item == AccountInfoItem.account_type) {
			result = getAccountType();
		} else if (item == AccountInfoItem.device_list) {
			result = getDeviceList();
		} else if (item == AccountInfoItem.email) {
			result = getEmail();
		} else if (item == AccountInfoItem.facebook) {
			result = getFacebook();
		} else if (item == AccountInfoItem.login_account_id) {
			result = getLoginAccountId();
		} else if (item == AccountInfoItem.mobile) {
			result = getMobile();
		} else if (item == AccountInfoItem.openfire_address) {
			result = getOpenfireAddress();
		} else if (item == AccountInfoItem.session_id) {
			result = getSessionId();
		} else if (item == AccountInfoItem.user_name) {
			result = getUserName();
		} else if (item == AccountInfoItem.XMPP_address) {
			result = getXmppAddress();
		} else if (item == AccountInfoItem.XMPP_password) {
			result = getXmppPassword();
		} else if (item == AccountInfoItem.nick_name) {
			result = getNickName();
		}
		return result;
	}

	private String getXmppPassword() {
		return settings.getString(key_XMPP_password, "");
	}

	private String getXmppAddress() {
		return settings.getString(key_XMPP_address, "");
	}

	private String getUserName() {
		return settings.getString(key_user_name, "");
	}

	private String getSessionId() {
		return settings.getString(key_session_id, "");
	}

	private String getOpenfireAddress() {
		return settings.getString(key_openfire_address, "");
	}

	private String getFacebook() {
		return settings.getString(key_facebook, "");
	}

	public ArrayList<String> getDeviceList() {
		// The device list is not stored in these preferences; it comes from the SNManager store
		// for the current login account id.
		return SNManager.findSNManager(context, getLoginAccountId())
				.getDeviceSNList();
	}

	/**
	 * Delegates to the QKeyManager captured at construction, whose keys setLogout clears through
	 * clean.
	 */
	public Key getPrivateKey() {

		return qmLoginKey.getPrivateKey();

	}

	public Key getPublicKey() {
		return qmLoginKey.getPublicKey();

	}

}
