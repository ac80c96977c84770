/*
 * Maps each AuthType to the lock-screen page that performs it and to the drawable shown for it in
 * the selector. Both are set once in the constructor and read back through getView and
 * icon_select_reource.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;

import com.bralaro.qplatform.R;

import utils.AuthFunctionView;

public class ScreenLockItem {
	   public enum AuthType{
		      ScreenLockAD,
		      ScreenLockPassword,
		      ScreenLockVoice,
		      ScreenLockFacial,	
		      ScreenLockBioPass,
              ScreenLockPicLock
		};

	   private int icon_select_reource;
	private AuthFunctionView authView;
	/**
	 * Every enum value has a case, so authView and the icon are set for each type; a null authtype
	 * throws NullPointerException at the switch.
	 */
	public ScreenLockItem(AuthType authtype,Context context)
	{
		switch(authtype){
	       case ScreenLockAD:
	          authView = new ScreenLockADView(context);
	          icon_select_reource = R.drawable.icon_login_drawer_ad;
	          break;        
	       case ScreenLockPassword:
	          authView = new PasswordAuthView(context);
	          icon_select_reource = R.drawable.icon_login_drawer_password;
	          break;
	       case ScreenLockFacial:
	    	  authView = new FacialAuthView(context);
	          icon_select_reource = R.drawable.icon_login_drawer_face;
	          break;
	       case ScreenLockVoice:
	          authView = new VoiceAuthView(context);
	          icon_select_reource = R.drawable.icon_login_drawer_voice;
			  break;
	       case ScreenLockBioPass:
	          authView = new BioPassAuthView(context);
	          icon_select_reource = R.drawable.icon_login_drawer_ble;
	          break;
	       case ScreenLockPicLock:
              authView = new PicLockAuthView(context);
              icon_select_reource = R.drawable.but_login_biopassflow_pressed;
              break;
	       default:
	          break;
	       }
	}
	public AuthFunctionView getView(){
		return authView;
	}
	   public int icon_select_reource(){return icon_select_reource;}
}
