/*
 * Runs the fingerprint enrolment screen. onCreate builds the control, sound and animation helpers,
 * and onCreateView binds the views and installs a listener that turns each control event into UI
 * work on the main thread. onResume checks the device, starts scanning and subscribes to
 * broadcasts; onStop stops scanning, releases sound and unsubscribes. update() handles those
 * broadcasts, including the success broadcast this screen sends itself when enrolment completes,
 * which leads to the callback supplied through init().
 */
package com.bralaro.ui.enrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.animation.BralaRoAnimation;
import com.bralaro.control.enrol.EnrolBralaRoFingerprintControl;
import com.bralaro.manager.SoundPoolManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;
import utils.SwitchPage;
import utils.SwitchPage.Page;

/**
 * Fingerprint enrolment screen. It drives EnrolBralaRoFingerprintControl and shows its swipe
 * events through the progress bar, the grid and radar animations and sounds. As an Observer it
 * reacts to broadcast actions between onResume and onStop.
 */
public class EnrolTouchFingerprint extends EnrolFragment implements Observer {
	/**
	 * Canonical class name, used as the log tag.
	 */
	public static final String FRAGMENT_TAG = EnrolTouchFingerprint.class
			.getCanonicalName();
	private FragmentActivity activity;
	private View rootView;
	private EnrolBralaRoFingerprintControl control;
	private TextView label_using_finger;
	private ImageView fingerprint;
	private ProgressBar progressBar;
	private ImageView radar;
	private Bitmap fingerprint_bitmap = null;
	private Runnable onFingerEnrolSuccessRunnable;
	private Runnable onBackEventRunnable;
	private int mainLayoutID;
	/**
	 * Grid frame size in pixels, set by the one-shot layout listener; both stay 0 until the
	 * frame's first layout pass, and the grid animation receives whatever they hold.
	 */
	protected int width;
	protected int height;
	public SoundPoolManager soundPoolManager;
	/**
	 * Set by onStop after release so onResume knows to build a new SoundPoolManager before any
	 * event plays a sound.
	 */
	private boolean soundReleased = false;
	/**
	 * Stream id returned when the swipe sound starts on onFingerOn, kept so onIOError can stop
	 * that sound.
	 */
	private int playingId;
	private BralaRoAnimation bralaRoAnimation;

	private RelativeLayout fignerprintGridFrame;

	/**
	 * Bit flags joined with OR so one GetDeviceStatusMsg call covers attachment, permission, OTG
	 * support and serial number together; the code treats an empty message from it as ready to
	 * scan.
	 */
	private final int checkDeviceType = (QConfig.CheckDeviceType.ATTACH
			| QConfig.CheckDeviceType.PERMISSION
			| QConfig.CheckDeviceType.SUPPORT_OTG | QConfig.CheckDeviceType.SN);

	/**
	 * Progress shown on the bar; reset to 0 in onCreateView and applied again in onResume.
	 */
	int currectIndex = 0;
	private Handler handler = new Handler();
	private boolean isUsingByLibrary;
	

	/**
	 * Stores the layout id and the back and success callbacks; update() posts the success callback
	 * when ACTION_FINGER_ENROL_SUCCESS arrives.
	 */
	public void init(DialogInterface.OnClickListener goToTrainingClickListener,
			int mainLayoutID, Runnable onBackEventRunnable,
			Runnable onFingerEnrolSuccessRunnable) {
		this.mainLayoutID = mainLayoutID;
		this.onBackEventRunnable = onBackEventRunnable;
		this.onFingerEnrolSuccessRunnable = onFingerEnrolSuccessRunnable;
	}

	/**
	 * Set in onDestroyView so control events arriving after the view is gone are dropped instead
	 * of touching its views.
	 */
	private boolean isLeave = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		// These helpers live as long as the fragment, not the view, so onCreateView can run again
		// and reuse them.
		soundPoolManager = new SoundPoolManager(activity);
		control = new EnrolBralaRoFingerprintControl(activity);
		bralaRoAnimation = new BralaRoAnimation(activity);

	}

	protected void cancel_btn_click() {
		SwitchPage.switchPage(getActivity(), Page.CancelBack);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.enrol_touch_fingerprint,
				container, false);
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		activity = getActivity();

		// A fresh view starts from zero progress and turns event handling back on after
		// onDestroyView switched it off.
		currectIndex = 0;
		isLeave = false;
		fingerprint = (ImageView) rootView
				.findViewById(R.enrol_touch_fingerprint.fingerprint);

		label_using_finger = (TextView) rootView
				.findViewById(R.enrol_touch_fingerprint.label_using_finger);
		label_using_finger.setVisibility(View.VISIBLE);

		progressBar = (ProgressBar) rootView
				.findViewById(R.enrol_touch_fingerprint.progress_bar);
		progressBar.setProgress(currectIndex);
		// Progress values from onGoodSwipe are read against this maximum of 100.
		progressBar.setMax(100);

		radar = (ImageView) rootView
				.findViewById(R.enrol_touch_fingerprint.radar);
		// The radar starts idle; onFingerOn starts it and onFingerOff stops it.
		bralaRoAnimation.stopRadarAnimation(radar);

		fignerprintGridFrame = (RelativeLayout) rootView
				.findViewById(R.enrol_touch_fingerprint.fignerprint_grid_frame);
		// Width and height read 0 before layout, so the frame size is taken on the first global
		// layout, and the listener removes itself so later layouts leave the values alone.
		fignerprintGridFrame.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						fignerprintGridFrame.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						width = fignerprintGridFrame.getWidth();
						height = fignerprintGridFrame.getHeight();
					}
				});

		// Back
		ImageButton cancelbtn = (ImageButton) rootView
				.findViewById(R.enrol_touch_fingerprint.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel_btn_click();
			}
		});

		control.setControlListener(new ControlListener() {

			@Override
			public void onProgress(final QEvent qEvent, final Object... objects) {
				if (isLeave)
					return;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (qEvent == QEvent.onGoodSwipe) {
							bralaRoAnimation.startFingerprintGridAnimation(
									fignerprintGridFrame, width, height, 6, 0);
							// The second event argument is the enrolment progress as an Integer,
							// shown against the bar maximum of 100.
							progressBar.setProgress((Integer) objects[1]);
							ReusableUtil.updateStatusTextView(label_using_finger,
									getString(R.string.good_swipe), Color.GREEN,
									1000);
							soundPoolManager.play(SoundPoolManager.CORRECT_SOUND, 1, 1, 0, 0, 1);
							// Arms the sensor again so the next swipe is reported.
							control.triggerSensorToScan();
							
						} else if (qEvent == QEvent.onQuestionSwipe) {
							// Math.random() is in [0,1), so this yields 1 to 5; e.g. 0.5 gives
							// 3.5, cast to 3, splitting the six grid items as 3 and 3. The two
							// arguments always add up to six.
							int goodItems = (int) ((Math.random() * (5)) + 1);
							bralaRoAnimation.startFingerprintGridAnimation(
									fignerprintGridFrame, width, height,
									6 - goodItems, goodItems);

							ReusableUtil.updateStatusTextView(label_using_finger,
									getString(R.string.question_swipe), Color.RED,
									1000);
							soundPoolManager.play(SoundPoolManager.INCORRECT_SOUND, 1, 1, 0, 0, 1);
							control.triggerSensorToScan();
						} else if (qEvent == QEvent.onIOCompleted) {

						} else if (qEvent == QEvent.onQuestionSwipe) {
							ReusableUtil.updateStatusTextView(label_using_finger,
									getString(R.string.question_swipe), Color.RED,
									1000);
							control.triggerSensorToScan();
						} else if (qEvent == QEvent.onEnrolCompleted) {
							// Frees the device before broadcasting; the broadcast reaches
							// update(), which posts the success callback, and then the screen
							// switches away.
							control.releaseDevice();
							BroadcastReceiveHandler.getInstance().notifyAll(
									new Intent(
											"ACTION_FINGER_ENROL_SUCCESS"));
							SwitchPage.switchPage(activity, Page.CancelBack);
						} else if (qEvent == QEvent.onFingerOn) {

							playingId = soundPoolManager.play(
									SoundPoolManager.SWIPE_SOUND, 1, 1, 0,
									0, 1);
							bralaRoAnimation.stopFingerprintGridAnimation(fignerprintGridFrame);
							bralaRoAnimation.startRadarAnimation(radar);
						} else if (qEvent == QEvent.onFingerOff) {
							bralaRoAnimation.stopRadarAnimation(radar);
						} else if (qEvent == QEvent.onIOError) {
							soundPoolManager.stop(playingId);
						} else if (qEvent == QEvent.onProcessing) {
						} else if (qEvent == QEvent.onFingerPresent) {

						}
					}
				});

			}

			@Override
			public void onInit(QEvent qEvent, Object... objects) {
			}

			@Override
			public void onFinish(QEvent Result, Object... objects) {
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		ReusableUtil.Log(FRAGMENT_TAG, "onResume()");
		// onStop released the previous pool, so a new one is needed before sounds play again.
		if (soundReleased) {
			soundPoolManager = new SoundPoolManager(getActivity());
			soundReleased = false;
		}
		
		String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(), checkDeviceType, null);
		// Scanning starts only when the device check returns no message; otherwise the message is
		// shown, and a permission or attach broadcast handled in update() runs the same check
		// again.
		if (errorMsg.isEmpty()) {
			ReusableUtil.updateStatusTextView(label_using_finger,
					getString(R.string.swipe_your_finger),
					Color.rgb(152, 152, 152), Color.WHITE);
			control.startAuthorize();
		} else {
			ReusableUtil.updateStatusTextView(label_using_finger, errorMsg,
					Color.RED, Color.WHITE);
		}

		progressBar.setProgress(currectIndex);

		BroadcastReceiveHandler.getInstance().register(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isLeave = true;
		ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView()");
	}

	@Override
	public void onStop() {
		super.onStop();
		ReusableUtil.Log(FRAGMENT_TAG, "onStop()");
		// control is checked before use.
		if(control!=null)
			control.stopAuthorize();
		// Releases the pool; soundReleased tells onResume to rebuild it.
		soundPoolManager.release();
		soundReleased = true;

		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	
	protected void BackToPage(Page Page) {
		SwitchPage.switchPage(activity, Page);
	}

	@Override
	public void update(Object arg) {
		// Broadcast payloads are Intents, and the action string selects the response.
		Intent intent = (Intent) arg;
		String action = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, "action = " + action);
		if (action.equals("ACTION_FINGER_ENROL_SUCCESS")) {
			// A Handler made here posts to the current thread's looper, so the callback runs after
			// this message finishes; in the enrolment-complete path, that is after
			// SwitchPage.switchPage has been called.
			new Handler().post(onFingerEnrolSuccessRunnable);
		} else if (action.equals("ACTION_BACK_PRESSED")) {
			BackToPage(Page.CancelBack);
		} else if (action
				.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			// The device is gone, so scanning is stopped before leaving the screen.
			control.stopAuthorize();
			BackToPage(Page.CancelBack);
		} else if (action.equals("ACTION_GOT_PERMISSION") 
				|| action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			// Same readiness check as onResume, since a granted permission or a newly attached
			// device may now pass it.
			String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(), checkDeviceType, null);
			if (errorMsg.isEmpty()) {
				ReusableUtil.updateStatusTextView(label_using_finger,
						getString(R.string.swipe_your_finger),
						Color.rgb(152, 152, 152), Color.WHITE);
				control.startAuthorize();
			} else {
				ReusableUtil.updateStatusTextView(label_using_finger, errorMsg,
						Color.RED, Color.WHITE);
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// Scanning stops here, and onResume starts it again.
			control.stopAuthorize();
		}
	}

}
