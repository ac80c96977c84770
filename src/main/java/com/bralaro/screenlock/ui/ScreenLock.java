/*
 * Keeps a screen-on lock activity alive behind a lock overlay that runs from a service, and reacts
 * to broadcasts passed on by BroadcastReceiveHandler. It registers with that handler as an
 * observer in onCreate and unregisters in onDestroy. Each resume, and each close-system-dialogs
 * broadcast, starts ScreenLockPhoneUIService while a call is tracked and ScreenLockUIService
 * otherwise. Phone-state broadcasts update that call flag, and a verify-success broadcast finishes
 * the activity.
 */
package com.bralaro.screenlock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

public class ScreenLock extends FragmentActivity implements Observer{
	private ScreenLockUI ui;
	private boolean isCalling = false;
	private boolean inTemp = false;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      BroadcastReceiveHandler.getInstance().register(this);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.screenlock_blackbg);
      
   }
   @Override
   public void onResume(){
	   super.onResume();
	   Intent intent=getIntent();
	   // The extra is removed once read, so it is consumed once; isCalling itself then stays true
	   // until an idle phone state clears it.
	   if(intent.hasExtra("isCalling")&&intent.getBooleanExtra("isCalling", false)){
		   isCalling=true;
		   getIntent().removeExtra("isCalling");
	   }
	   inTemp=false;
	   if(isCalling){
		   Intent i = new Intent(this, ScreenLockPhoneUIService.class);
		   startService(i);
	   }else{
		   Intent i = new Intent(this, ScreenLockUIService.class);
		   startService(i);
	   }
   }
   
   @Override
   protected void onDestroy() {
      BroadcastReceiveHandler.getInstance().unregister(this);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      super.onDestroy();
   }

	@Override
	public void update(Object data) {
		// Every notification is cast to an Intent, so anything else sent to this observer throws
		// ClassCastException.
		Intent intent=(Intent)data;
		String action=intent.getAction();
		//when verification succeeds, close the lock screen
		if(action.equals("ScreenLockVerifySuccess")){
			finish();
		}else if(action.equals("ScreenLockTempClose")){
			//the screen lock is released temporarily and will be shown again later
			inTemp=true;
		}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
			//system dialogs are being closed: show the lock UI again
			if(isCalling){
				Intent i = new Intent(this, ScreenLockPhoneUIService.class);
				startService(i);
			}else{
				Intent i = new Intent(this, ScreenLockUIService.class);
				startService(i);
			}
			inTemp=false;
		}else if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
			//track whether a call is ringing, so the phone variant of the lock UI is used
			String calling=intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			// An off-hook state leaves isCalling unchanged, so an answered call keeps the phone
			// variant until the line goes idle.
			if(calling.equals(TelephonyManager.EXTRA_STATE_IDLE)){
				isCalling=false;
			}else if(calling.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
				
			}else if(calling.equals(TelephonyManager.EXTRA_STATE_RINGING)){
				isCalling=true;
			}
		}
	}
}
