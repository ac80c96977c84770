/*
 * Caches login details on the device. A file named "LocalLoginManager" holds the default account
 * id. A per-account file, named "LocalLoginManager" plus the account id, holds the password, email
 * and mobile, plus one entry per device serial mapped to that account id. Every method reopens the
 * file it needs, so the settings fields only point at whichever file was used last. Each put is
 * committed separately and synchronously.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class LocalLoginManager {
	private static LocalLoginManager me = null;
	private SharedPreferences settings, defaultsettings;
	private Context context;
	private final String key_password = "key_password";
	private final String key_email = "key_email";
	private final String key_mobile = "key_mobile";
	private final String key_accountid = "account_id";

	private LocalLoginManager(Context context) {
		this.context = context;
	}

	public static LocalLoginManager getInstance(Context context) {
		// Keeps the first context for the life of the process; contexts from later callers are
		// ignored.
		if (me != null) {
			return me;
		} else {
			me = new LocalLoginManager(context);
			return me;
		}
	}

	public String getDefaultAccountID() {
		defaultsettings = context.getSharedPreferences("LocalLoginManager", 0);
		// Returns an empty string when no default account has been stored.
		return defaultsettings.getString(key_accountid, "");
	}

	public void setDefaultAccountId(String account_id) {
		defaultsettings = context.getSharedPreferences("LocalLoginManager", 0);
		SharedPreferences.Editor editor = defaultsettings.edit();
		editor.putString(key_accountid, account_id).commit();
	}

	public void setLocalData(String account_id, String password, String mobile, String email, String[] deviceList) {
		// An empty account_id resolves to the bare "LocalLoginManager" file, the same file that
		// holds the default account id.
		settings = context.getSharedPreferences("LocalLoginManager" + account_id, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key_password, password).commit();
		editor.putString(key_email, email).commit();
		editor.putString(key_mobile, mobile).commit();
		editor.putString(key_password, password).commit();
		if (deviceList != null) {
			// Each serial becomes a key whose value is account_id. For example, serial "A1" for
			// account "42" is stored as A1=42 in file LocalLoginManager42. A null list skips this
			// step.
			for (String sn : deviceList) {
				editor.putString(sn, account_id).commit();
			}
		}
	}

	public void setLocalDevice(String account_id, ArrayList<String> deviceList) {
		settings = context.getSharedPreferences("LocalLoginManager" + account_id, 0);
		SharedPreferences.Editor editor = settings.edit();
		if (deviceList != null) {
			for (String sn : deviceList) {
				editor.putString(sn, account_id).commit();
			}
		}
	}

	public void setLocalDevice(String account_id, String deviceSN) {
		settings = context.getSharedPreferences("LocalLoginManager" + account_id, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Null or empty serials are skipped, so no empty key is ever written.
		if (deviceSN != null && !deviceSN.isEmpty()) {
			editor.putString(deviceSN, account_id).commit();
		}
	}

	public String getMobile(String login_account_id) {
		settings = context.getSharedPreferences("LocalLoginManager" + login_account_id, 0);
		// These getters return "" when the account file or the key is absent.
		return settings.getString(key_mobile, "");
	}

	public String getEmail(String login_account_id) {
		settings = context.getSharedPreferences("LocalLoginManager" + login_account_id, 0);
		return settings.getString(key_email, "");
	}

	public String getPassword(String account_id) {
		settings = context.getSharedPreferences("LocalLoginManager" + account_id, 0);
		return settings.getString(key_password, "");
	}
	
	public void setPassowrd(String login_account_id,String password){
		settings = context.getSharedPreferences("LocalLoginManager" + login_account_id, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key_password, password).commit();
	}

	public void setMobile(String login_account_id,String mobile){
		settings = context.getSharedPreferences("LocalLoginManager" + login_account_id, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key_mobile, mobile).commit();
	}
	
	public void setEmail(String login_account_id,String email){
		settings = context.getSharedPreferences("LocalLoginManager" + login_account_id, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key_email, email).commit();
	}
}
