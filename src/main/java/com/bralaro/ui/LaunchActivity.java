/*
 * Shows a quick-launch dialog over an otherwise empty activity. The dialog has one row of
 * fingerprint apps and a swipeable set of 5x2 pages of locked apps, with dot indicators. onCreate
 * gathers the app lists from PackageMonitor, builds both ViewFlippers, wraps the inflated root
 * view in an AlertDialog and registers with BroadcastReceiveHandler. Tapping an app starts it and
 * finishes the activity. The activity also finishes on Back, cancel, the close button, pausing, or
 * a USB-detached broadcast, and onDestroy dismisses the dialog and unregisters.
 */
package com.bralaro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.bralaro.applock.AppsAdapter;
import com.bralaro.applock.AppsModel;
import com.bralaro.qplatform.AnimUtil;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;
import java.util.List;

import utils.ReusableUtil;

public class LaunchActivity extends Activity implements Observer {

	private Dialog dialog;
	private View rootView;
	private ViewFlipper fingerAppsViewFlipper, lockAppsViewFlipper;
	private List<AppsModel> fingersAppsModel, lockAppModel;
	private LayoutInflater inflater;
	private GestureDetector gestureDetector;
	private LinearLayout pageIndexContainer;

	private void setEvent() {

		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			// Tracks which page dot is focused. It starts at 0 to match the first dot that
			// initLockAppsFlipper focuses.
			private int	curIndex	= 0;

			// Returning false lets the GridView's touch listener pass the down event on to the
			// grid itself, so item clicks keep working while flings are still detected.
			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				boolean isSuccess;
				// Clears every dot first, so only the dot picked below ends up focused.
				int childCount = pageIndexContainer.getChildCount();
				for (int i = 0; i < childCount; i++)
					((ImageView) pageIndexContainer.getChildAt(i)).setImageResource(R.drawable.unfocused_page);

				if (e1.getX() > e2.getX()) {//左划->下一个View
					// Wraps forward. With 3 dots and curIndex 2, the increment gives 3, which is
					// past 2, so curIndex becomes 0, matching showNext wrapping to the first page.
					curIndex = (++curIndex) > (childCount - 1) ? 0 : curIndex;
					lockAppsViewFlipper.setInAnimation(AnimUtil.inFromRightAnimation());
					lockAppsViewFlipper.setOutAnimation(AnimUtil.outToLeftAnimation());
					lockAppsViewFlipper.showNext();
					isSuccess = true;
				} else if (e1.getX() < e2.getX()) {//右划->上一个View
					// Wraps backward. With 3 dots and curIndex 0, the decrement gives -1, so
					// curIndex becomes 2, the last page.
					curIndex = (--curIndex) < 0 ? (childCount - 1) : curIndex;
					lockAppsViewFlipper.setInAnimation(AnimUtil.inFromLeftAnimation());
					lockAppsViewFlipper.setOutAnimation(AnimUtil.outToRightAnimation());
					lockAppsViewFlipper.showPrevious();
					isSuccess = true;
				} else
					return false;

				((ImageView) pageIndexContainer.getChildAt(curIndex)).setImageResource(R.drawable.focused_page);

				return isSuccess;
			}
		};

		// The touch listeners added in initLockAppsFlipper read this field at touch time.
		gestureDetector = new GestureDetector(this, gestureListener);

	}

	// Fingerprints Apps
	private void initFingerprintsAppsFlipper() {

		float displayDensity = getResources().getDisplayMetrics().density;
		// Columns equal the app count and there is one row, so the page size is the whole list.
		// With 4 apps, pagecount is ceil(4/4) = 1. With 0 apps, 0f/0 is NaN, which casts to 0, so
		// no grid is added.
		int col = fingersAppsModel.size();
		int row = 1;
		int size = col * row;
		int pagecount = (int) Math.ceil((float) fingersAppsModel.size() / size);// 計算出有幾頁
		fingerAppsViewFlipper.removeAllViews();
		for (int i = 0; i < pagecount; i++) {
			GridView gridView = new GridView(this);
			AppsAdapter appsAdapter = new AppsAdapter(this, fingersAppsModel, i, size);
			// Converts 45 dp to pixels. At density 2.0 the icons are 90 px.
			appsAdapter.setAppIconSize((int) (45 * displayDensity));
			gridView.setAdapter(appsAdapter);
			RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			gridView.setLayoutParams(rlps);
			gridView.setNumColumns(col);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AppsModel ap = (AppsModel) parent.getItemAtPosition(position);
					final String packageName = ap.getPackage_Name();
					Intent viewIntent = getPackageManager().getLaunchIntentForPackage(packageName);
					// Packages without a launch intent only produce a toast, and the dialog stays
					// open.
					if (viewIntent == null) {
						ReusableUtil.ToastAlways(LaunchActivity.this, getString(R.string.app_not_found));
						return;
					}
					startActivity(viewIntent);
					// Finishing after the launch removes the dialog activity from the back stack.
					finish();
				}
			});
			fingerAppsViewFlipper.addView(gridView);
		}

	}

	public void initLauncherDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, 0));
		adb.setIcon(R.drawable.ic_launcher_qmanager_72);
		adb.setTitle(getString(R.string.quick_launcher));
		// rootView must already hold the populated flippers, which is why onCreate calls this
		// last.
		adb.setView(rootView);
		adb.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogDismiss();
				finish();
			}
		});

		// While the dialog has focus, the activity does not receive key events, so they are
		// forwarded to onKeyDown to let Back close the activity.
		adb.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return onKeyDown(keyCode, event);
			}
		});

		// Cancelling the dialog also finishes the activity, so no blank activity is left behind.
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		dialog = adb.create();
	}

	private void initLockAppsFlipper() {
		int col = 5;
		int row = 2;
		float displayDensity = getResources().getDisplayMetrics().density;
		int size = col * row;
		// Ten items per page matches size (5 columns x 2 rows). For example, 23 locked apps give
		// ceil(2.3) = 3 pages, and 0 apps give no pages and no dots.
		int pagecount = (int) Math.ceil((float) lockAppModel.size() / 10);// 計算出有幾頁
		lockAppsViewFlipper.removeAllViews();
		// Both containers are cleared together so pages and dots stay in step.
		pageIndexContainer.removeAllViews();
		for (int i = 0; i < pagecount; i++) {
			GridView gridView = new GridView(this);
			AppsAdapter appsAdapter = new AppsAdapter(this, lockAppModel, i, size);
			appsAdapter.setAppIconSize((int) (35 * displayDensity));
			gridView.setAdapter(appsAdapter);
			gridView.setNumColumns(col);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Any exception while looking up or starting the app shows the not-found toast
					// instead of leaving the activity.
					try {
						AppsModel ap = (AppsModel) parent.getItemAtPosition(position);
						final String packageName = ap.getPackage_Name();
						Intent viewIntent = getPackageManager().getLaunchIntentForPackage(packageName);
						startActivity(viewIntent);
						finish();
					} catch (Exception e) {
						ReusableUtil.ToastAlways(LaunchActivity.this, getString(R.string.app_not_found));
					}

				}
			});
			lockAppsViewFlipper.addView(gridView);
			// With a single page there is nothing to swipe to, so the loop stops before adding a
			// touch listener or a dot. The container stays empty and no dot is focused below.
			if (pagecount == 1) {
				break;
			}
			// Routes touches on each page to the shared detector so a fling changes pages.
			gridView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return gestureDetector.onTouchEvent(event);
				}
			});

			ImageView imageView;
			imageView = new ImageView(this);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(parms);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.unfocused_page);
			pageIndexContainer.addView(imageView);
		}
		// Focuses the first dot to match curIndex starting at 0.
		if (pageIndexContainer.getChildCount() > 0) {
			((ImageView) pageIndexContainer.getChildAt(0)).setImageResource(R.drawable.focused_page);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the views are found, the detector is created, and data is loaded before
		// the flippers read it. The dialog is then built around rootView and shown.
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.launch_dialog, null);

		fingerAppsViewFlipper = (ViewFlipper) rootView.findViewById(R.launch_dialog.finger_apps);
		lockAppsViewFlipper = (ViewFlipper) rootView.findViewById(R.launch_dialog.lock_apps);
		// Measures only the page on screen rather than every page, since the flipper hides the
		// others as GONE.
		lockAppsViewFlipper.setMeasureAllChildren(false);

		pageIndexContainer = (LinearLayout) rootView.findViewById(R.launch_dialog.pageIndexContainer);

		setEvent();
		setData();

		// Create Fingerprints Apps
		initFingerprintsAppsFlipper();
		// Create Lock Apps
		initLockAppsFlipper();
		// Create Launcher Dialog
		initLauncherDialog();

		dialog.show();
		BroadcastReceiveHandler.getInstance().register(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		// Back finishes the activity, and the event is still passed to the superclass.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends the activity, so it is never resumed with a stale app list.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog before the activity goes away, and the unregister call pairs with
		// the register call in onCreate.
		dialogDismiss();
		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	private void dialogDismiss() {
		// The null check covers calls made before the dialog exists, and isShowing avoids a second
		// dismiss after the close button has already run.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	private void setData() {
		// Fingerprint UI Data
		fingersAppsModel = new ArrayList<AppsModel>();

		// Lock App UI Data
		lockAppModel = new ArrayList<AppsModel>();

		// Reads the app-private "Settings" preferences, where mode 0 is MODE_PRIVATE. The lock
		// list is filled only when the AppLock flag is true, and it defaults to false.
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		boolean enableLockService = settings.getBoolean(QConfig.QFeature.AppLock, false);

		if (enableLockService) {
			List<AppsModel> allAppsModel = new ArrayList<AppsModel>();
			allAppsModel.addAll(PackageMonitor.getInstance(this)._recommendAppsModel);
			allAppsModel.addAll(PackageMonitor.getInstance(this)._generalAppsModel);
			allAppsModel.addAll(PackageMonitor.getInstance(this)._stronglyRecommendAppsModel);
			// lock App model
			for (int i = 0; i < allAppsModel.size(); i++) {
				// Skips two fixed system packages and keeps only locked entries from the three
				// combined lists. Duplicates across those lists are not removed here.
				if (!(allAppsModel.get(i).getPackage_Name().equals("com.sec.android.app.controlpanel") ||
						allAppsModel.get(i).getPackage_Name().equals("com.android.packageinstaller")))
					if (allAppsModel.get(i)._isLocked)
						lockAppModel.add(allAppsModel.get(i));
			}

		}
		// fingerprints model
		ArrayList<String> app_name = new ArrayList<String>();
		// Removes duplicates by package name, keeping the first entry. Two models with the same
		// package yield only the earlier one.
		for (AppsModel app : PackageMonitor.getInstance(this)._fingerprintsAppsModel) {
			if (!app_name.contains(app.getPackage_Name())) {
				app_name.add(app.getPackage_Name());
				fingersAppsModel.add(app);
			}
		}
	}

	@Override
	public void update(Object arg) {
		// Callback from BroadcastReceiveHandler, which passes the received Intent. Only a
		// USB-device-detached action closes the screen.
		Intent message = (Intent) arg;
		if (message.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			finish();
		}
	}

}
