/*
 * Sets up shared services and then forwards to another screen. onCreate fetches the CallManager
 * instance, starts WatchService and asks QContactUtil to create the sync account. onResume then
 * chooses where to go. When the activity was launched for a USB device attach, it brings forward
 * the first screen found running, in a fixed priority order, or else opens LaunchActivity. Any
 * other launch opens MainActivity. The activity finishes itself as soon as the user leaves it, so
 * it does not stay behind in the task.
 */
package com.bralaro.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.bralaro.QLibFingerEnrolActivity;
import com.bralaro.QLibLoginActivity;
import com.bralaro.QLibQMAuthActivity;
import com.bralaro.applock.ApplockFragmentActivity;
import com.bralaro.manager.CallManager;
import com.bralaro.qcontacts2.QContactUtil;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.screenlock.ui.ScreenLock;
import com.bralaro.service.WatchService;

import utils.ReusableUtil;

public class TransmitorActivity extends Activity
{
	private static final String TAG = TransmitorActivity.class.getSimpleName();


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ReusableUtil.Log(TAG, "onCreate");
		CallManager.getInstance(this);
		startService(new Intent(this, WatchService.class));
		QContactUtil.CreateSyncAccount(this);
	}

	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Finishing here means that a press of Home or a switch to another app does not leave this
		// activity in the back stack.
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ReusableUtil.Log(TAG, "onResume");
		ReusableUtil.Log(TAG, "UsbManager.ACTION_USB_DEVICE_ATTACHED");
		// This runs on every resume, whatever the launching action was, so BroadcastReceiveHandler
		// listeners hear of a USB attach even when the activity was started for another reason.
		BroadcastReceiveHandler.getInstance().notifyAll(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));

		// getIntent() returns the intent that started the activity. Only a USB attach launch goes
		// through the priority checks below.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction()))
		{
			boolean isQPlatformRunning = ReusableUtil.isRunning(this, QPlatformActivity.class.getName());
			boolean isMainRunning = ReusableUtil.isRunning(this, MainActivity.class.getName());
			boolean isAppLockRunning = ReusableUtil.isRunning(this, ApplockFragmentActivity.class.getName());
			boolean isScreenLockRunning = ReusableUtil.isRunning(this, ScreenLock.class.getName());

			boolean isLogin = ReusableUtil.isRunning(this, QLibLoginActivity.class.getName());
			boolean isEnroll = ReusableUtil.isRunning(this, QLibFingerEnrolActivity.class.getName());
			boolean isAuth = ReusableUtil.isRunning(this, QLibQMAuthActivity.class.getName());

			// The first match wins: ScreenLock, then QPlatformActivity, MainActivity,
			// ApplockFragmentActivity, and finally the login, enrol or auth screens. For example,
			// with ScreenLock and MainActivity both running, only ScreenLock is started.
			if (isScreenLockRunning)
			{
				ReusableUtil.Log(TAG, "Intent intent = new Intent(this, ScreenLock.class);");
				Intent intent = new Intent(this, ScreenLock.class);
				startActivity(intent);
			}
			else if (isQPlatformRunning)
			{
				ReusableUtil.Log(TAG, "Intent intent = new Intent(this, QPlatformActivity.class);");
				Intent intent = new Intent(this, QPlatformActivity.class);
				// SINGLE_TOP reuses an instance that is already on top instead of stacking a copy.
				// NEW_TASK lets the activity go into its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			else if (isMainRunning)
			{
				ReusableUtil.Log(TAG, "Intent intent = new Intent(this, QPlatformActivity.class);");
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			else if (isAppLockRunning)
			{
				ReusableUtil.Log(TAG, "Intent intent = new Intent(this, ApplockFragmentActivity.class);");
				Intent intent = new Intent(this, ApplockFragmentActivity.class);
				startActivity(intent);
			}
			else if(isLogin || isEnroll || isAuth)
			{
				finish();
			}
			else
			{
				ReusableUtil.Log(TAG, "Intent intent = new Intent(TransmitorActivity.this, LaunchActivity.class);");
				Intent intent = new Intent(this, LaunchActivity.class);
				// EXCLUDE_FROM_RECENTS keeps the launch screen out of the recent-apps list.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		}
		else
		{
			// A launch that is not for a USB attach always goes to MainActivity, with default
			// flags.
			Intent intent = new Intent(this, MainActivity.class);

			startActivity(intent);
		}
	}
}
