/*
 * Answers whether facial authentication is available. Because the deadline flag is fixed at true,
 * the answer reduces to QAccountManager's isBralaRoUser check. getInstance keeps one shared
 * instance.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class FacialManager {
	private static FacialManager me = null;
	private Context context;
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;

 	public FacialManager(Context context){
		this.context=context;
		settings = context.getSharedPreferences("FacialManager.Settings", 0);
		edit = settings.edit();
	}

	public static FacialManager getInstance(Context context) {
		if (me == null) {
			me = new FacialManager(context);
		}
		return me;
	}

	public boolean isPurchased(){
		boolean isInDeadline = true;
		boolean b_SNSUser  = QAccountManager.getInstance(context).isBralaRoUser();
		return isInDeadline && b_SNSUser;
	}
	
}
