/*
 * Lets a user choose which biometrics to enrol after registering and shows a check mark for each
 * kind already enrolled. Each button switches to its enrolment page; Next opens the main activity.
 * While the view exists, the fragment observes broadcasts. USB attach and permission events retry
 * the automatic device binding. Web-service results drive a two-step exchange, check_device_status
 * then binding_device.
 */
package com.bralaro.register;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.QPlatformActivity;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.hardware.USBManager;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.elrevia.software.patterns.Observer;

import java.util.Map;

import utils.LoginUtils;
import utils.ReusableUtil;
import utils.SwitchPage;

public class RegisterEnrolSelector extends Fragment implements Observer {
	public static final String FRAGMENT_TAG = RegisterEnrolSelector.class
			.getSimpleName();
	private View rootView;
	private Activity activity;
	private SamsungFingerprintManager SFingerprintManager;
	private QDeviceManager qDeviceManager;
	private QAccountManager qAccountManager;
	private Button btnFacial;
	private Button btnFingerprint;
	private Button btnIris;
	private Button btnVoice;
	private Button btnNext;
	private ImageButton cancelbtn;
	private ImageView checkFacial;
	private ImageView checkFingerprint;
	private ImageView checkIris;
	private ImageView checkVoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_enrol_selector,
				container, false);

		// The managers are fetched before any helper below runs, because autoBindDeviceToServer
		// and update() use them.
		qDeviceManager = QDeviceManager.getInstance(getActivity());
		qAccountManager = QAccountManager.getInstance(getActivity());
		
		btnFacial = (Button) rootView
				.findViewById(R.register_enrol_selector.but_facial);
		btnFingerprint = (Button) rootView
				.findViewById(R.register_enrol_selector.but_fingerprint);
		btnIris = (Button) rootView
				.findViewById(R.register_enrol_selector.but_iris);
		
		// Iris enrolment is disabled
		btnIris.setEnabled(false);
		
		btnVoice = (Button) rootView
				.findViewById(R.register_enrol_selector.but_voice);

		btnNext = (Button) rootView
				.findViewById(R.register_enrol_selector.btn_next);

		cancelbtn = (ImageButton) rootView
				.findViewById(R.register_enrol_selector.cancelbtn);

		checkFacial = (ImageView) rootView
				.findViewById(R.register_enrol_selector.check_facial);
		checkFingerprint = (ImageView) rootView
				.findViewById(R.register_enrol_selector.check_fingerprint);
		checkIris = (ImageView) rootView
				.findViewById(R.register_enrol_selector.check_iris);
		checkVoice = (ImageView) rootView
				.findViewById(R.register_enrol_selector.check_voice);

		// The buttons and check views must be found before this point, because setClickEvent and
		// updateEnrolStatus use them.
		setClickEvent();

		updateEnrolStatus();
		
		autoBindDeviceToServer();
		
		// Registered last and removed in onDestroyView, so update() only runs while the views
		// exist.
		BroadcastReceiveHandler.getInstance().register(this);
		return rootView;
	}

	/**
	 * Acts only when all of these hold: a device is attached, permission is granted, the network
	 * is up, and the user is a BralaRo user. If the serial is already bound, nothing is sent.
	 * Otherwise check_device_status is sent, and its result comes back through update().
	 */
	private void autoBindDeviceToServer() {
		if (USBManager.isDeviceAttached(getActivity()) 
				&& USBManager.hasPermission(getActivity())
				&& ReusableUtil.isNetworkAvailable(getActivity()) 
				&& QAccountManager.getInstance(getActivity()).isBralaRoUser()) {
			
			SNManager snManager = SNManager.findSNManager(getActivity(), "");
			boolean boundToServer = snManager
					.verify(qDeviceManager.getSerialNumber());

			if (!boundToServer) {
				String login_account_id = QAccountManager.getInstance(
						getActivity()).getLoginAccountId();

				ServiceCaller.getInstance().check_device_status(getActivity(),
						"", qDeviceManager.getSerialNumber(), "", "",
						login_account_id);
				
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs again on resume so the marks include enrolments made on the pages the buttons open.
		updateEnrolStatus();
	}

	@Override
	public void onDestroyView() {
		BroadcastReceiveHandler.getInstance().unregister(this);
		super.onDestroyView();
	}

	private void updateEnrolStatus() {
		// The null checks cover calls made before onCreateView has found the views.
		if (checkFacial != null) {
			if (ReusableUtil.hasFacialEnrolled(activity))
				checkFacial.setVisibility(View.VISIBLE);
			else
				checkFacial.setVisibility(View.GONE);
		}

		if (checkVoice != null) {
			if (ReusableUtil.hasVoiceEnrolled(activity))
				checkVoice.setVisibility(View.VISIBLE);
			else
				checkVoice.setVisibility(View.GONE);
		}

		if (checkFingerprint != null
				&& QDeviceManager.getInstance(getActivity()) != null) {
			// The flags are ORed, so the device must pass every check (attached, permission,
			// enrolment present, OTG support). Any failure returns a message.
			String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(),
					QConfig.CheckDeviceType.ATTACH | QConfig.CheckDeviceType.PERMISSION
							| QConfig.CheckDeviceType.HAS_ENROL
							| QConfig.CheckDeviceType.SUPPORT_OTG, null);

			// An empty message means every check passed. Only then is the fingerprint mark shown.
			if (errorMsg.isEmpty()) {
				checkFingerprint.setVisibility(View.VISIBLE);
			} else {
				checkFingerprint.setVisibility(View.GONE);
			}
		}
	}

	private void setClickEvent() {
		btnFacial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPage.switchPage(activity, SwitchPage.Page.EnrolFacial);

			}
		});

		btnFingerprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.switchPage(activity,
						SwitchPage.Page.EnrolBralaRoFingerprint);
			}
		});

		btnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.switchPage(activity, SwitchPage.Page.EnrolVoice);
			}
		});

		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel_btn_click();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the main activity flagged as logged in, then finishes this one so back
				// does not return to enrolment.
				Intent intent = new Intent();
				intent.setClass(getActivity(), QPlatformActivity.class);
				intent.putExtra("isLogin", true);
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		});
	}

	protected void cancel_btn_click() {
		SwitchPage.switchPage(activity, SwitchPage.Page.RegisterOrLoginSelector);
	}

	public void init(int main) {
	}

	@Override
	public void update(Object arg0) {
		// The observed object is cast to an Intent, and its action string selects the branch.
		Intent intent = (Intent) arg0;
		final String actString = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, "actString = " + actString);
		// Attach and permission events both retry binding. autoBindDeviceToServer returns early
		// until all its conditions hold.
		if (actString.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			autoBindDeviceToServer();
		} else if (actString
				.equals("ACTION_GOT_PERMISSION")) {
			autoBindDeviceToServer();
		} else if (actString
				.equals("ACTION_WEB_SERVICE_RESULT")) {
			// A failed result of either call shows its error text in a dialog, whichever method it
			// came from.
			Map<String, Object> map = ServiceCaller.getResult(intent);
			ReusableUtil.Log(FRAGMENT_TAG, "map keys = " + map.keySet());
			if (ServiceCaller.getInstance().isSuccess(map)) {
				// A successful status check leads to the binding request, sent with the stored
				// password and the key pair strings. The reply comes back through this same
				// method.
				if (map.get(ServiceCaller.methodName).equals(
						"check_device_status")) {
					String login_account_id = qAccountManager
							.getLoginAccountId();
					ReusableUtil.Log(FRAGMENT_TAG, "login_account_id = "
							+ login_account_id);
					String password = PasswordManager.findPasswordManager(
							getActivity(), login_account_id).getPassword();
					ServiceCaller.getInstance().binding_device(activity, "",
							qDeviceManager.getSerialNumber(), "", "",
							login_account_id, password,
							QKeyManager.getInstance(getActivity())
									.getPublicKeyString(),
							QKeyManager.getInstance(getActivity())
									.getPrivateKeyString());
				} else if (map.get(ServiceCaller.methodName).equals(
						"binding_device")) {
					// After a successful binding, the result map is handed to LoginUtils for the
					// login account, then a success toast is shown.
					String login_account_id = qAccountManager.getLoginAccountId();
					LoginUtils.binding_deviceAfter(getActivity(), map, login_account_id);
					
					ReusableUtil.ToastAlways(getActivity(), getString(R.string.device_binding_success));
				}
			} else {
				ReusableUtil.showMsgDialog(activity,
						map.get(ServiceCaller.error_text).toString());
			}
		}
	}

}
