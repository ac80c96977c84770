/*
 * Saves the entered password under the "Settings" preferences and then asks the shared service
 * caller for a license-checked login with that account ID; the context given at construction must
 * be an Activity because sendtoLogin casts it.
 */
package com.bralaro.control.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bralaro.control.verify.VerifyPasswordControl;
import com.bralaro.qplatform.QConfig;
import com.bralaro.webservcie.ServiceCaller;

public class PasswordLoginControl extends VerifyPasswordControl {
	private Context context;
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;

	public PasswordLoginControl(Context context) {
		super(context);
		this.context = context;
		settings = context.getSharedPreferences("Settings", 0);
		edit = settings.edit();
		
	}

	public void sendtoLogin(String accountID, String password) {
		// commit() writes synchronously, so the stored password is in place before the login
		// request starts.
		edit.putString(QConfig.keyInputPassword, password).commit();
		ServiceCaller.getInstance().login_with_license((Activity) context,
				"", "", "", accountID, password, "", "", QConfig.CustomerSDKLicense);
	}
}
