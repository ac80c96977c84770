/*
 * Persists one on/off flag, "FakeCoverFunction", in the shared "Settings" preferences file; it is
 * off by default. The single instance from getInstance holds the preferences and editor, and
 * setEnable commits synchronously.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class FakeCoverManager {
	
	private static FakeCoverManager fakeCoverManager=null;
	private static String key="FakeCoverFunction";
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	
	private FakeCoverManager(Context context){
		settings=context.getSharedPreferences("Settings", 0);
		edit=settings.edit();
	}
	
	public static FakeCoverManager getInstance(Context context){
		if(fakeCoverManager==null){
			fakeCoverManager=new FakeCoverManager(context);
		}
		return fakeCoverManager;
	}
	
	public boolean isEnable(){
		return settings.getBoolean(key, false);
	}
	
	public void setEnable(boolean isEnable){
		edit.putBoolean(key, isEnable).commit();
	}

}
