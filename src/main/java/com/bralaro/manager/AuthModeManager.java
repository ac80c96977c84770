/*
 * Keeps authentication-mode choices in the shared "Settings" preferences file. It stores one
 * auto-mode flag and one manual flag per method, keyed by the public Fingerprint, Facial and
 * Password strings. Turning auto mode on clears all three manual flags.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthModeManager {
	
	private static AuthModeManager me=null;
	private Context context;
	private String keyAutoMode="AuthModeManager.keyAutoMode";
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	
	public static String Fingerprint="AuthModeManager.Fingerprint";
	public static String Facial="AuthModeManager.Facial";
	public static String Password="AuthModeManager.Password";
	
	/**
	 * Lazily creates one instance bound to the first context passed; contexts from later calls are
	 * ignored.
	 */
	public static AuthModeManager getInstance(Context context){
		if(me==null){
			me=new AuthModeManager(context);
		}
		return me;
	}
	
	public void setManualAuth(String type,boolean enable){
		edit.putBoolean(type, enable).commit();
	}
	
	public boolean isAutoMode(){
		// Auto mode counts as on until something saves it as off.
		return settings.getBoolean(keyAutoMode, true);
	}
	
	public void setAutoMode(boolean isAutoMode){
		edit.putBoolean(keyAutoMode, isAutoMode).commit();
		if(isAutoMode){
			setManualAuth(Fingerprint, false);
			setManualAuth(Facial, false);
			setManualAuth(Password, false);
		}
	}
	
	public boolean isManualAuth(String type){
		return settings.getBoolean(type, false);
	}
	
	private AuthModeManager(Context context){
		this.context=context;
		settings=context.getSharedPreferences("Settings", 0);
		edit = settings.edit();
	}

}
