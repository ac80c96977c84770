/*
 * Runs the lock-screen overlay while a call is in progress, as one shared instance built on
 * ScreenLockUI. It offers only facial, password and ad pages and turns the emergency-call button
 * into a back-to-call button. Pressing that button dials through ACTION_CALL, sends a message to
 * the messenger and releases the lock for a while. release removes the overlay, stops
 * ScreenLockPhoneUIService, resets the timer and clears hasUI.
 */
package com.bralaro.screenlock.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;

import utils.ReusableUtil;

class ScreenLockPhoneUI extends ScreenLockUI {
	final static private String TAG=ScreenLockPhoneUI.class.getCanonicalName();
	/**
	 * If starting the call activity throws, the message and temprelease are skipped, though the
	 * emergency condition is already closed.
	 */
	private void notifyBackToCall(){
		Message msg = Message.obtain(); 
		msg.what = 4;
		
		ScreenLockService.emergencyallCondition.close();
	     try{
	    	 Intent intent = new Intent(Intent.ACTION_CALL);  
	    	 intent.setData(Uri.parse("tel:"));
	    	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	 context.startActivity(intent); 
	    	 messenger.send(msg); 
	    	 temprelease();
	     }catch(ActivityNotFoundException activityException) 
	     { 
	    	 ReusableUtil.Log(TAG, activityException);
	     }
		 catch (Exception e) {
			 ReusableUtil.Log(TAG, e);
		}
	}
	private static ScreenLockPhoneUI me=null;
	public static ScreenLockPhoneUI getInstance(){
		if(me==null){
			me=new ScreenLockPhoneUI();
		}
		return me;
	}
	@Override
	void release() {
		ScreenLockService.CallingLockCondition.close();
		BroadcastReceiveHandler.getInstance().unregister(this);
		StopFingerControl();
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
   	 	wm.removeView(rootView);
   	 	context.stopService(new Intent(context,ScreenLockPhoneUIService.class));
   	 	AuthTimeoutManager.getInstance(context).resetTimer(false, btn_timer);
   	 	// Clearing hasUI makes ScreenLockPhoneUIService call showScreenLockView instead of reset
   	 	// on its next start.
   	 	hasUI=false;
	}
	@Override
	void create_phone_view(){
		 phonecall=(TextView)rootView.findViewById(R.screenlock.emergencycall);
		 phonecall.setText(R.string.back_to_call);
	     phonecall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyBackToCall();
			}
		 } );
	     // The button starts disabled, and phonecall_runnable is posted to run 5000 ms later.
	     phonecall.setEnabled(false);
		mHandler.postDelayed(phonecall_runnable, 5000);
	}
	@Override
	void createItemList(){
		addItem( ScreenLockItem.AuthType.ScreenLockFacial);
        addItem( ScreenLockItem.AuthType.ScreenLockPassword);
        addItem(ScreenLockItem.AuthType.ScreenLockAD);
	}
}
