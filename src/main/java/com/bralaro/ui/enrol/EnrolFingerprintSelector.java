/*
 * Offers two enrolment paths. The first button rechecks the device with the same four flags as the
 * BralaRo screen, then either opens the enrolment settings page or shows the error as a toast. The
 * second starts finger registration through the SamsungFingerprintManager singleton with a
 * listener whose onFinished does nothing. The cancel button switches to the CancelBack page.
 */
package com.bralaro.ui.enrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;

import utils.ReusableUtil;
import utils.SwitchPage;

/**
 * Lets the user choose between enrolling on the BralaRo device and on the Samsung sensor.
 */
public class EnrolFingerprintSelector extends Fragment {

	public static final String FRAGMENT_TAG = EnrolFingerprintSelector.class
			.getSimpleName();
	private Button btnBralaRoFingerprint;
	private Button btnS5Fingerprint;
	private View rootView;
	/**
	 * Assigned on each press of the second button, not when the view is built.
	 */
	private SamsungFingerprintManager SFingerprintManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.enrol_fingerprint_selector,
				container, false);
		this.btnBralaRoFingerprint = (Button) rootView
				.findViewById(R.enrol_fingerprint_selector.btn_q_products);
		this.btnS5Fingerprint = (Button) rootView
				.findViewById(R.enrol_fingerprint_selector.btn_s5);

		btnBralaRoFingerprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same flags as the BralaRo enrolment screen. It moves on only when no
				// check fails, so that screen starts with a usable device. Otherwise the error is
				// shown as a toast.
				String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(), 
						QConfig.CheckDeviceType.ATTACH
								| QConfig.CheckDeviceType.SN
								| QConfig.CheckDeviceType.PERMISSION
								| QConfig.CheckDeviceType.SUPPORT_OTG, null);
				if(errorMsg.isEmpty()) {
					SwitchPage.switchPage(
							getActivity(),
							SwitchPage.Page.EnrolBralaRoFingerprintSetting);
				} else {
					ReusableUtil.ToastAlways(getActivity(), errorMsg);
				}
			}
		});

		btnS5Fingerprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetched again on every click from the current activity.
				SFingerprintManager = SamsungFingerprintManager
						.getInstance(getActivity());
				SFingerprintManager.registerFinger(getActivity(),
						new SamsungFingerprintManager.FingerprintRegisterListener() {
							// Empty, so this screen does not change when registration ends.
							@Override
							public void onFinished() {
							}
						});
			}
		});

		ImageButton cancelbtn = (ImageButton) this.rootView
				.findViewById(R.enrol_fingerprint_selector.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel_btn_click();
			}
		});

		return rootView;
	}

	/**
	 * Goes to the same CancelBack page as the BralaRo enrolment screen's cancel button.
	 */
	protected void cancel_btn_click() {
		SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
	}

	public void init(int main) {

	}
}
