/*
 * Checks passwords for the account that is logged in when the control is built: the constructor
 * resolves its PasswordManager, and checkPassword returns that manager's verify result; starting
 * and stopping authorization do nothing.
 */
package com.bralaro.control.verify;

import android.content.Context;

import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;

import utils.ControlClass;

public class VerifyPasswordControl extends ControlClass {
	
    private QAccountManager qmLoginAccount;
    private PasswordManager passwordManager;

	public VerifyPasswordControl(Context context) {
		qmLoginAccount = QAccountManager.getInstance(context);
		String loginId = qmLoginAccount.getLoginAccountId();
		// Resolved only once, so a later change of login account does not change which password is
		// checked.
		passwordManager = PasswordManager.findPasswordManager(context, loginId);
	}

	@Override
	public void startAuthorize() {
		
	}

	@Override
	public void stopAuthorize() {
		
	}
	
	public boolean checkPassword(String password) {
		return passwordManager.verify(password);
	}

}
