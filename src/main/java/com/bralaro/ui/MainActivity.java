/*
 * Main activity for the app. onCreate builds a title-less layout and gets the manager instances.
 * It clears a leftover external-storage folder, keeping its blockLog, unless
 * ReusableUtil.isOldVerQMInstall reports true; in that case a dialog finishes the activity
 * instead. It then starts two services and the update helpers and shows the Welcome page. Between
 * onResume and onStop it is registered with BroadcastReceiveHandler, and update() finishes it on
 * Home, recent-apps or screen-off broadcasts. onStop also finishes it when another app comes to
 * the front, and onDestroy stops the update helpers that onCreate created.
 */
package com.bralaro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bralaro.ad.ADService;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.SNManager;
import com.bralaro.manager.UpdateManager;
import com.bralaro.qcontacts2.QContactUtil;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.FWUpdate;
import com.bralaro.qplatform.QWebView;
import com.bralaro.qplatform.R;
import com.bralaro.service.WatchService;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import java.io.File;

import utils.ReusableUtil;
import utils.SwitchPage;

public class MainActivity extends  FragmentActivity implements Observer{

	private FragmentActivity activity;
	UpdateManager updateManager;
	boolean isBralaroInstall = false;
	private FrameLayout mainLayout;
	private FWUpdate fwUpdate;

	private QAccountManager qAccountManager;
	private QDeviceManager qDeviceManager;
	private PasswordManager passwordManager;
	private SNManager snManager;

	private SharedPreferences settings;
	private SharedPreferences.Editor edit;

	private ImageButton share_btn;
	private LinearLayout share_layout;
	private ImageButton reset_btn;
	private LinearLayout reset_layout;
	private ImageButton settings_btn;
	private LinearLayout settings_layout;

	/**
	 * Set once in onCreate; it decides both whether the external folder is cleaned up and whether
	 * the closing dialog is shown.
	 */
	private boolean QM1IsInstall;

	private String TAG = MainActivity.class.getCanonicalName();
	private boolean isLeftBarVisible = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister at the end of onStop, so update() receives broadcasts only
		// while the activity is between onResume and onStop.
		BroadcastReceiveHandler.getInstance().register(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ReusableUtil.Log(TAG, "onCreate");
	    super.onCreate(savedInstanceState);

	    // Keeps a reference to this activity so the anonymous dialog listeners and the helper
	    // calls below can use it as their context.
	    activity = this;

	    // Android requires window features to be requested before setContentView; calling it
	    // afterwards throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.ui_main_activity);

	    mainLayout = (FrameLayout)findViewById(R.main_activity.main);

		qAccountManager = QAccountManager.getInstance(MainActivity.this);
		qDeviceManager = QDeviceManager.getInstance(MainActivity.this);
		passwordManager = PasswordManager.findPasswordManager(MainActivity.this, "");
		snManager = SNManager.findSNManager(getApplicationContext(), "");


		QM1IsInstall = ReusableUtil.isOldVerQMInstall(activity);
		// The folder is cleaned up only when the old version is absent; otherwise
		// finishIfQM1IsInstall closes the activity at the end of onCreate.
		if (!QM1IsInstall){
			importProfilesIfHas();
		}


		settings = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		edit = settings.edit();


		QContactUtil.CreateSyncAccount(this);

		// startService on a service that is already running delivers the intent to the existing
		// instance, so running onCreate again does not duplicate WatchService or ADService.
		Intent i = new Intent(this, WatchService.class);
        startService(i);
        i = new Intent(this, ADService.class);
        startService(i);

        // Each new Handler is created on the main thread and so is bound to its looper. Both
        // helpers are stopped in onDestroy.
        updateManager = new UpdateManager(this, new Handler());

        fwUpdate = new FWUpdate(this, new Handler());

		SwitchPage.switchPage(activity, SwitchPage.Page.Welcome);

		// request some permission;
		ReusableUtil.RequestPermission(this);
		isBralaroInstall = ReusableUtil.isBralaroInstall(activity);

		// This runs last so that updateManager and fwUpdate already exist when finishing leads to
		// onDestroy, which calls stopService on both.
		finishIfQM1IsInstall();
	}


	private void finishIfQM1IsInstall() {
		if (QM1IsInstall){
			AlertDialog dialog = ReusableUtil.createMsgDialog1Button(activity, getString(R.string.please_uninstall_QM_first), getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.show();
			// Set after show so that dismissing the dialog in any way, not only through its
			// button, also finishes the activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					finish();
				}
			});
		}
	}

	// for update from QM

	private void importProfilesIfHas() {
		try {
			ReusableUtil.Log(TAG, "importProfilesIfHas");
			String packageName = "com.elrevia.apps.fingerprint";
			// For example, <external storage>/com.elrevia.apps.fingerprint/ with a trailing
			// separator, so file names can be appended directly.
			String newPath = Environment.getExternalStorageDirectory().getPath() +File.separator + packageName + File.separator;
			// When the folder exists, only its blockLog file is copied to the app's internal files
			// directory, and then the whole folder is deleted. Any exception is logged and
			// swallowed so onCreate carries on.
			File qm1SettingsFile = new File(newPath);
			if (qm1SettingsFile.exists()) {
				File blockLogFile= new File(newPath + "blockLog");
				if (blockLogFile.exists()){
					ReusableUtil.Copy(blockLogFile, new File(activity.getFilesDir() + File.separator + "blockLog"));
				}
				ReusableUtil.DeleteFolder(qm1SettingsFile);
			}
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}

	@Override
	public void finish() {

			// Every path that closes this activity comes through here (the dialog, onStop and
			// update()), so any task pending in ServiceCaller is cancelled each time.
			super.finish();
			ReusableUtil.Log(TAG, "finish");
			ServiceCaller.getInstance().cancelTask();

	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ReusableUtil.Log(TAG, "onDestroy");
		// Depends on onCreate having created both helpers before the activity can be destroyed.
		updateManager.stopService();
		fwUpdate.stopService();

		ReusableUtil.playPowerNotify(this);
	}

	@Override
	protected void onStop() {
		ReusableUtil.Log(TAG, "onStop");

		super.onStop();

		SharedPreferences settings = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Unless debug mode is enabled, DEBUG_CLICK_CNT goes back to 0 on every stop, so a count
		// does not carry over between visits. commit() writes it synchronously.
		if (!settings.getBoolean("IS_ENABLE_DEBUG_MODE", false)) {
			edit.putInt("DEBUG_CLICK_CNT", 0).commit();
		}

		String topAppName = ProcessManager.getTopApplication(activity);
		ReusableUtil.Log(TAG, "topAppName = "+topAppName);
		QWebView.class.getName();
		boolean isTopAppIsQApp = ReusableUtil.isTopAppIsQApp(this);

		// The activity finishes when the app now in front is neither a Q app nor the system
		// settings package. For example, if another app is opened, its package becomes the top app
		// and this activity closes.
		if (!isTopAppIsQApp
				&& !topAppName.equals("com.android.settings")
				&& !(ReusableUtil.isTopAppIsQApp(this)))
		{
			ReusableUtil.Log(TAG, "finish();");
			this.finish();
		}

		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	@Override
	public void update(Object arg) {
		// The observer argument is cast to an Intent without a check, so every notification from
		// BroadcastReceiveHandler has to be an Intent.
		Intent intent = (Intent)arg;
		String actString = intent.getAction();
		if (actString.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			ReusableUtil.Log(TAG, "reason = "+reason);
			// The close-system-dialogs broadcast carries a reason extra. Only homekey and
			// recentapps finish the activity; other reasons, or a missing reason, are ignored
			// because the constant is on the left of equals.
			if ("homekey".equals(reason) || "recentapps".equals(reason)) {
				this.finish();
			}
		} else if(actString.equals(Intent.ACTION_SCREEN_OFF)) {
			this.finish();
		}
	}
	
	

    
}
