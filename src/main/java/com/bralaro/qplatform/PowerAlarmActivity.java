/*
 * Shows a power-use alarm over the lock screen, posts a notification when created and closes
 * itself when the close view is tapped, the USB device goes away or the home key is pressed. It
 * subscribes to BroadcastReceiveHandler for the broadcast cases and polls USBManager every second
 * for attachment; both are undone in onDestroy.
 */
package com.bralaro.qplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.elrevia.hardware.USBManager;
import com.elrevia.software.patterns.Observer;

import utils.ReusableUtil;

public class PowerAlarmActivity extends Activity implements Observer {
	private final static String TAG = PowerAlarmActivity.class.getSimpleName();

	private View closePowerAlarmImageView;

	private Handler checkDeviceAttachHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReusableUtil.Log(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.power_alarm);

		closePowerAlarmImageView = findViewById(R.power_alarm.closePowerAlarmImageView);
		closePowerAlarmImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReusableUtil.Log(TAG, "closePowerAlarmImageView");

				finish();
			}
		});

		View mainlayout = findViewById(R.power_alarm.main);
		mainlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the layout hides the close view for 100 ms and then shows it
				// again.
				closePowerAlarmImageView.setVisibility(View.INVISIBLE);
				Handler handler = new Handler();

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						closePowerAlarmImageView.setVisibility(View.VISIBLE);

					}
				}, 100);

			}
		});

		MessageNotificater.issuePowerConsumptionNotification(this,
				R.drawable.ic_launcher_qmanager_72,
				getString(R.string.power_consumption_remind),
				getString(R.string.power_consumption_msg), false);

		BroadcastReceiveHandler.getInstance().register(this);

		// The first check runs right away; each run reschedules itself, so polling continues until
		// onDestroy removes the callback.
		checkDeviceAttachHandler.post(checkDeviceAttachRunnable);
	}

	@Override
	protected void onDestroy() {
		ReusableUtil.Log(TAG, "onDestroy");

		super.onDestroy();

		BroadcastReceiveHandler.getInstance().unregister(this);
		checkDeviceAttachHandler.removeCallbacks(checkDeviceAttachRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	public void update(Object obj) {
		// Expects a non-null Intent from BroadcastReceiveHandler.
		Intent intent = (Intent) obj;

		String action = intent.getAction();

		if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
			finish();
		} else if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
			String reason = intent.getStringExtra("reason");
			// A CLOSE_SYSTEM_DIALOGS broadcast without a reason extra is ignored; of the reasons,
			// only "homekey" closes the alarm.
			if (reason == null) {
				return;
			}
			if(reason.equals("homekey")) {
				finish();
			}
		}
	}

	// Closes the alarm once the device is no longer attached
	private Runnable checkDeviceAttachRunnable = new Runnable() {
		@Override
		public void run() {
			// Rescheduling comes before the check, so the runnable is queued again even on the run
			// that calls finish.
			checkDeviceAttachHandler.postDelayed(this, 1 * 1000);
			if (!USBManager.isDeviceAttached(PowerAlarmActivity.this)) {
				finish();
			}
		}
	};
}
