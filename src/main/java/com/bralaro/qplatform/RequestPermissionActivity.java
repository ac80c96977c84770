/*
 * Asks for USB device permission through USBManager and closes itself once it is granted, checked
 * at once and then every 500 ms, or when a watched broadcast or observer update arrives. When
 * launched from the screen lock, the flag read in onCreate has two effects. onStop closes the
 * activity once another app takes the foreground. onDestroy reopens ScreenLock and locks the
 * device if the receiver or update recorded a home-key press.
 */
package com.bralaro.qplatform;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.bralaro.screenlock.ui.ScreenLock;
import com.elrevia.hardware.USBManager;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import utils.ReusableUtil;

public class RequestPermissionActivity extends Activity implements Observer {
	protected static final String TAG = RequestPermissionActivity.class.getSimpleName();
	private boolean isTheRequestIsFromScreenLock;
	/**
	 * Set only on a home-key close-system-dialogs event while in screen-lock mode; onDestroy reads
	 * it to decide whether to lock the device.
	 */
	private boolean mIsHomeKeyPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReusableUtil.Log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Stored before the receiver and the polling runnable run, since both call through this
		// field.
		activity = this;
		setContentView(R.layout.permission);
		isTheRequestIsFromScreenLock = getIntent().getBooleanExtra(QConfig.isFromScreenLock, false);
		if (isTheRequestIsFromScreenLock) {
			findViewById(R.permission.main).setBackgroundColor(0xff000000);
		}
		USBManager.requestPermission(activity);
		IntentFilter requestPermissionFIlter = new IntentFilter();
		requestPermissionFIlter.addAction("com.elrevia.usb_permission_request");
		requestPermissionFIlter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// The receiver finishes the activity on every broadcast that matches this filter, whatever
		// its extras.
		registerReceiver(requestPermissionBroadcastReceiver, requestPermissionFIlter);

		checkPermissionHandler.post(checkPermissionRunnable);
		if (USBManager.hasPermission(activity)) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		ReusableUtil.Log(TAG, "onDestroy");
		super.onDestroy();
		// Undoes both registrations from onCreate, so the receiver is released and the 500 ms poll
		// stops.
		unregisterReceiver(requestPermissionBroadcastReceiver);
		checkPermissionHandler.removeCallbacks(checkPermissionRunnable);
		if (isTheRequestIsFromScreenLock) {
			Intent i = new Intent(this, ScreenLock.class);
			startActivity(i);
			if (mIsHomeKeyPressed) {
				DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				try {
					// Needs an active device admin allowed to force-lock; without it a
					// SecurityException is thrown, caught and logged so onDestroy still returns
					// normally.
					mDPM.lockNow();
				} catch (SecurityException e) {
					ReusableUtil.Log(TAG, "lockNow failed: " + e.getMessage());
				}
			}
		}
	}

	
	
	protected void onPause() {
		ReusableUtil.Log(TAG, "onPause");
		super.onPause();

	}

	private BroadcastReceiver requestPermissionBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ReusableUtil.Log(TAG, "action = " + action);
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && isTheRequestIsFromScreenLock
					&& "homekey".equals(intent.getStringExtra("reason"))) {
				mIsHomeKeyPressed = true;
			}
			activity.finish();

		}
	};
	private Handler checkPermissionHandler = new Handler();
	private Activity activity;
	private Runnable checkPermissionRunnable = new Runnable() {

		@Override
		public void run() {
			ReusableUtil.Log(TAG, "run");
			if (USBManager.hasPermission(activity)) {
				finish();
			} else {
				// Reposts itself until permission exists, so checks run at 0, 500, 1000 ms and so
				// on.
				checkPermissionHandler.postDelayed(this, 500);
			}
		}
	};

	@Override
	public void update(Object object) {
		// The cast means the observer must be handed an Intent; any other object throws
		// ClassCastException.
		Intent intent = (Intent) object;
		String action = intent.getAction();
		if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
			// the USB device was detached
			finish();
		}
		if (isTheRequestIsFromScreenLock && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
				&& "homekey".equals(intent.getStringExtra("reason"))) {
			mIsHomeKeyPressed = true;
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ReusableUtil.Log(TAG, "onStop");
		String topActivityPackageName = ProcessManager.getTopApplication(RequestPermissionActivity.this);
		String myPackageName = this.getApplicationInfo().packageName;
		boolean isMe = myPackageName.equals(topActivityPackageName);
		boolean isTopAppSystemApp = topActivityPackageName.equals("com.android.systemui");
		// Only in screen-lock mode, and only when the foreground app is neither this package nor
		// the system UI, does stopping close the activity.
		if (isTheRequestIsFromScreenLock && !isTopAppSystemApp && !isMe) {
			ReusableUtil.Log(TAG, "onStop");
			finish();
		}
	}
}
