/*
 * Home grid fragment. One shared onClick sends each button to its SwitchPage page, and the
 * ScreenLock and AppLock flags in the "Settings" preferences decide whether their enabled markers
 * are shown. The fragment listens for preference changes from onCreateView until onDestroyView.
 * updateView runs when the view is built, on each resume, and when either of those two keys
 * changes. The fingerprint button alone branches: on an S5 it opens a selector, otherwise it first
 * checks the device's status.
 */
package com.bralaro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;

import utils.ReusableUtil;
import utils.SwitchPage;

public class QPlatform extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener{
	private Activity activity;
	private View rootView;
	private ImageButton password_btn, fingerprint_btn, voice_btn, facial_btn, qshare_btn, qchat_btn, applock_btn, screenlock_btn, setting_btn, biopass_btn;
	/**
	 * Marker images shown next to the screen-lock and app-lock buttons only while the matching
	 * feature flag is true.
	 */
	private ImageView screenlock_enable_btn, applock_enable_btn;
	private SharedPreferences settings;
	private QDeviceManager qDeviceManager;
	private TextView titleTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads both flags again each time the fragment comes back to the front.
		updateView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ui_qplatform, container, false);
		rootView.findViewById(R.ui_qplatform.title_layout);
		titleTextView = (TextView) rootView.findViewById(R.ui_qplatform.titleTextView);
		password_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.password_btn);
		fingerprint_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.fingerprint_btn);
		voice_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.voice_btn);
		facial_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.facial_btn);
		qshare_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.qshare_btn);
		qchat_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.achat_btn);
		applock_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.applock_btn);
		screenlock_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.screenlock_btn);
		setting_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.setting_btn);
		screenlock_enable_btn = (ImageView) rootView.findViewById(R.ui_qplatform.screenlock_enable_btn);
		applock_enable_btn = (ImageView) rootView.findViewById(R.ui_qplatform.applock_enable_btn);
		biopass_btn = (ImageButton) rootView.findViewById(R.ui_qplatform.biopass_btn);
		// Hidden from the layout, but still wired in setButtonClick, so making it visible is
		// enough for it to route to EnrolBioPassSetting.
		biopass_btn.setVisibility(View.GONE);

		settings =
				activity.getSharedPreferences("Settings",
						Context.MODE_PRIVATE);

		// Unregistered in onDestroyView, so changes are only delivered while this view exists.
		settings.registerOnSharedPreferenceChangeListener(this);

		boolean isDebug = settings.getBoolean("IS_ENABLE_DEBUG_MODE", false);
		if (isDebug) {
			// Shown every time the view is built while debug mode is enabled.
			ReusableUtil.ToastAlways(getActivity(), "Debug Mode");
		}

		qDeviceManager = QDeviceManager.getInstance(getActivity());

		// Must come after settings is assigned above, because updateView reads it.
		updateView();

		setButtonClick();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void updateView() {
		// Returns early if the marker views have not been found yet, since the flags have nothing
		// to update.
		if (screenlock_enable_btn == null || applock_enable_btn == null)
			return;

		// A missing key defaults to false, so the marker stays hidden until the feature has been
		// turned on.
		if (settings.getBoolean(QConfig.QFeature.ScreenLock, false))
			screenlock_enable_btn.setVisibility(View.VISIBLE);
		else
			screenlock_enable_btn.setVisibility(View.GONE);

		if (settings.getBoolean(QConfig.QFeature.AppLock, false))
			applock_enable_btn.setVisibility(View.VISIBLE);
		else
			applock_enable_btn.setVisibility(View.GONE);
	}

	private void setButtonClick() {
		password_btn.setOnClickListener(this);
		fingerprint_btn.setOnClickListener(this);
		voice_btn.setOnClickListener(this);
		facial_btn.setOnClickListener(this);
		qshare_btn.setOnClickListener(this);
		qchat_btn.setOnClickListener(this);
		applock_btn.setOnClickListener(this);
		screenlock_btn.setOnClickListener(this);
		setting_btn.setOnClickListener(this);
		biopass_btn.setOnClickListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  final String key) {
		// Only these two keys affect the markers; changes to any other key in the same file are
		// ignored.
		if (key.equals(QConfig.QFeature.ScreenLock) || key.equals(QConfig.QFeature.AppLock))
			updateView();

	}

	/**
	 * Starts at 0, so the first click passes as long as the device has been up for more than 600
	 * ms. The value is shared by all buttons.
	 */
	private long mLastClickTime = 0;
	@Override
	public void onClick(View v) {

		// ignore clicks that follow the previous one too quickly
		if (SystemClock.elapsedRealtime() - mLastClickTime < 600) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		// Buttons are matched by identity against the fields found in onCreateView.
		if (v == password_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.EnrolPassword);
		}
		else if (v == fingerprint_btn) {
			boolean isS5 = ReusableUtil.isS5(getActivity());
			if (isS5){
				SwitchPage.switchPage(activity, SwitchPage.Page.EnrolFingerprintSelector);
			}else {
				// The flags are combined into a bitmask of the checks to run. An empty message
				// means every requested check passed and enrolment can go on; otherwise the
				// message is shown and the page stays as it is.
				int needCheckType = QConfig.CheckDeviceType.ATTACH | QConfig.CheckDeviceType.PERMISSION
						| QConfig.CheckDeviceType.SN | QConfig.CheckDeviceType.SUPPORT_OTG;
				String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(), needCheckType, null);
				if (errorMsg.isEmpty()){
					SwitchPage.switchPage(activity, SwitchPage.Page.EnrolBralaRoFingerprintSetting);
				}else {
					ReusableUtil.showMsgDialog(getActivity(), errorMsg);
				}
			}


		} else if (v == voice_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.EnrolVoice);
		} else if (v == facial_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.EnrolFacial);
		} else if (v == qshare_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.QShare);
		} else if (v == qchat_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.QChat);
		} else if (v == applock_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.Applock);
		} else if (v == screenlock_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.ScreenLock);
		} else if (v == setting_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.Setting);
		} else if (v == biopass_btn) {
			SwitchPage.switchPage(activity, SwitchPage.Page.EnrolBioPassSetting);
		}
	}
}
