/*
 * Stores the chosen authentication timeout and runs a once-per-second countdown on a button. When
 * the countdown passes zero, it broadcasts ACTION_AUTHENTICATION_TIMEOUT through
 * BroadcastReceiveHandler. save or saveUserDefined write the index and the seconds. resetTimer
 * reads the seconds and starts or stops the countdown, and resetTimerMethod rewinds it. It shares
 * the "Settings" file with the other managers.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.bralaro.qplatform.BroadcastReceiveHandler;

import utils.ReusableUtil;

public class AuthTimeoutManager {
	private final static String TAG = AuthTimeoutManager.class.getSimpleName();
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	
	private static AuthTimeoutManager me = null;
	private final static String DelayIidex = "DelayIndex";
	private final static String DelaySeconds = "DelaySeconds";
	
	/**
	 * index is the value getSelectIndex returns. mUser carries 0 seconds, so custom timeouts go
	 * through saveUserDefined, which stores their own seconds next to mUser's index.
	 */
	public static enum Value{
		s15(0, 15, "15"),
		s30(1, 30, "30"),
		s60(2, 60, "60"),
		m3(3, 180, "3"),
		mUser(4, 0, "");
		
		Value(int index, int seconds, String str){
			this.index = index;
			this.seconds = seconds;
			this.str = str;
		}
		
		private final int index;
		private final int seconds;
		private final String str;
		
		public int getIndex(){
			return index;
		}
		
		public int getSeconds(){
			return seconds;
		}
		
		public String getStr(){
			return str;
		}
	};
	
	public static AuthTimeoutManager getInstance(Context context){
		if(me == null){
			me = new AuthTimeoutManager(context);
		}
		
		return me;
	}
	
	public int getSelectDelaySeconds(){
		// With nothing saved, the timeout is s30: 30 seconds, index 1.
		return settings.getInt(DelaySeconds, Value.s30.getSeconds());	
	}
	
	public int getSelectIndex(){
		return settings.getInt(DelayIidex, Value.s30.getIndex());	
	}
	
	public void save(Value value){
		edit.putInt(DelayIidex, value.getIndex());
		edit.putInt(DelaySeconds, value.getSeconds());
		edit.commit();
	}
	
	public void saveUserDefined(int seconds){
		edit.putInt(DelayIidex, Value.mUser.getIndex());
		edit.putInt(DelaySeconds, seconds);
		edit.commit();
	}
	
	private AuthTimeoutManager(Context context){
		settings = context.getSharedPreferences("Settings", 0);
		edit = settings.edit();
	}
	
	private Button button = null;
	private int delaySeconds = 0;
	private int waitSeconds = 0;
	/**
	 * Created with the instance, so its callbacks run on the Looper of the thread that first calls
	 * getInstance.
	 */
	private Handler updateButtonHandler = new Handler();
	private Runnable updateButtonRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// The next tick is queued before the check so that removeCallbacks below can
				// cancel it. With a delay of 30, the button shows 30 down to 0. On the 31st run
				// waitSeconds becomes 31, 30-31 is below zero, and the broadcast is sent. A delay
				// of 0 fires on the first run.
				updateButtonHandler.postDelayed(updateButtonRunnable, 1000);
				button.setText(String.valueOf(delaySeconds-waitSeconds));
				waitSeconds++;
				if((delaySeconds-waitSeconds)<0){
					ReusableUtil.Log(TAG, "send ACTION_AUTHENTICATION_TIMEOUT");
					Intent newIntent=new Intent();
					newIntent.setAction("ACTION_AUTHENTICATION_TIMEOUT");
					BroadcastReceiveHandler.getInstance().notifyAll(newIntent);
					updateButtonHandler.removeCallbacks(updateButtonRunnable);
				}
			} catch (Exception e) {
				ReusableUtil.Log(TAG, e);
			}
		}
	};
	
	public void resetTimer(boolean isOn, View view){
		try {
			delaySeconds = getSelectDelaySeconds();
			button = (Button)view;
			// Drops any running countdown before waitSeconds restarts at 0, so two countdowns
			// never overlap on this handler.
			updateButtonHandler.removeCallbacksAndMessages(null);
			waitSeconds = 0;
			if(isOn){
				button.setVisibility(View.VISIBLE);
				updateButtonHandler.post(updateButtonRunnable);
			}
			else{
				button.setVisibility(View.INVISIBLE);
				updateButtonHandler.removeCallbacksAndMessages(null);
			}
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}
	
	/**
	 * reset the authentication timeout time.
	 * don't change the button visibility.
	 */
	public void resetTimerMethod(){
		// Only rewinds a countdown that is still running; once the timeout has fired its callbacks
		// are removed, and this does not start it again.
		waitSeconds = 0;
	}
	
}
