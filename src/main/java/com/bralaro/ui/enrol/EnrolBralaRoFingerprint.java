/*
 * Runs a fingerprint enrolment screen on the BralaRo device. onCreateView builds the view, checks
 * the device with the checkDeviceType flags and starts authorization on the control. The control's
 * onProgress callbacks then run on the UI thread to animate, play sounds and re-arm the sensor.
 * Good swipes advance currectIndex and light up the five image slots. onIOCompleted releases the
 * device, broadcasts ACTION_FINGER_ENROL_SUCCESS and leaves the page. While registered between
 * onResume and onStop, update reacts to that broadcast and to USB, permission, back and screen-off
 * actions; onStop also releases the sound pool, which onResume rebuilds.
 */
package com.bralaro.ui.enrol;

import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Enrolment screen for the BralaRo sensor. It counts good swipes up to five and follows broadcast
 * actions as an Observer while resumed.
 */
public class EnrolBralaRoFingerprint extends EnrolFragment implements Observer {

	/**
	 * Built from the canonical class name and used as the log tag.
	 */
	public static final String FRAGMENT_TAG = EnrolBralaRoFingerprint.class
			.getCanonicalName();

	// function variable
	private EnrolBralaRoFingerprintControl control;
	/**
	 * Released in onStop and replaced in onResume; soundReleased records which state it is in.
	 */
	public SoundPoolManager soundPoolManager;
	private BralaRoAnimation bralaRoAnimation;
	private DialogInterface.OnClickListener goToTrainingClickListener;
	private Runnable onBackEventRunnable;
	private Runnable onFingerEnrolSuccessRunnable;
	/**
	 * width and height stay 0 until the one-shot layout listener fills them, and the grid
	 * animation receives whatever they hold.
	 */
	protected int height;
	protected int width;
	private int mainLayoutID;
	private FragmentActivity activity;
	/**
	 * Set true in onDestroyView so onProgress drops events that arrive after the view is gone.
	 */
	private boolean isLeave = false;
	private boolean soundReleased = false;
	
	// UI layout component
	private View rootView;
	private ProgressBar progressBar;
	private TextView label_using_finger;
	private ImageView radar;
	private ImageView image_enrol_1;
	private ImageView image_enrol_2;
	private ImageView image_enrol_3;
	private ImageView image_enrol_4;
	private ImageView image_enrol_5;
	private ImageView trainingTipsImageView;
	private RelativeLayout fignerprintGridFrame;

	/**
	 * Bitmask of four checks, used both at view creation and when permission or attach broadcasts
	 * arrive.
	 */
	private final int checkDeviceType = QConfig.CheckDeviceType.ATTACH
			| QConfig.CheckDeviceType.SN | QConfig.CheckDeviceType.PERMISSION
			| QConfig.CheckDeviceType.SUPPORT_OTG;

	// global variables for control ui
	int currectIndex = 0;
	/**
	 * Stream id returned by play for the swipe sound, kept so onIOError can stop that sound.
	 */
	private int playingId;
	private boolean isUsingByLibrary;

	/**
	 * Stores caller-supplied callbacks and a layout id. Call it before the success broadcast
	 * arrives, because update posts onFingerEnrolSuccessRunnable.
	 */
	public void init(DialogInterface.OnClickListener goToTrainingClickListener, int mainLayoutID,
			Runnable onBackEventRunnable, Runnable onFingerEnrolSuccessRunnable) {
		this.goToTrainingClickListener = goToTrainingClickListener;
		this.mainLayoutID = mainLayoutID;
		this.onBackEventRunnable = onBackEventRunnable;
		this.onFingerEnrolSuccessRunnable = onFingerEnrolSuccessRunnable;
	}

	private Handler handler = new Handler();

	/**
	 * Creates the sound pool, control and animation once per fragment instance; onCreateView uses
	 * control and bralaRoAnimation straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		soundPoolManager = new SoundPoolManager(getActivity());
		control = new EnrolBralaRoFingerprintControl(getActivity());
		bralaRoAnimation = new BralaRoAnimation(getActivity());
	}

	protected void cancel_btn_click() {
		SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.enrol_bralaro_fingerprint, container,
				false);
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");

		activity = getActivity();
		isLeave = false;

		// Reset so that a recreated view starts from zero swipes.
		currectIndex = 0;

		this.image_enrol_1 = ((ImageView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.image_enrol_1));
		this.image_enrol_2 = ((ImageView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.image_enrol_2));
		this.image_enrol_3 = ((ImageView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.image_enrol_3));
		this.image_enrol_4 = ((ImageView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.image_enrol_4));
		this.image_enrol_5 = ((ImageView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.image_enrol_5));
		// All five slots start disabled; good swipes enable them.
		this.control.setImageViewEnable(image_enrol_1, false);
		this.control.setImageViewEnable(image_enrol_2, false);
		this.control.setImageViewEnable(image_enrol_3, false);
		this.control.setImageViewEnable(image_enrol_4, false);
		this.control.setImageViewEnable(image_enrol_5, false);

		radar = ((ImageView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.radar));
		// The radar runs only between onFingerOn and onFingerOff, so it starts stopped.
		bralaRoAnimation.stopRadarAnimation(radar);
		label_using_finger = ((TextView) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.label_using_finger));
		label_using_finger.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.progress_bar);
		progressBar.setProgress(currectIndex);
		progressBar.setMax(5);

		this.fignerprintGridFrame = (RelativeLayout) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.fignerprint_grid_frame);
		// Sizes are unknown until layout. The listener removes itself on its first pass, so width
		// and height are recorded only once.
		fignerprintGridFrame.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						fignerprintGridFrame.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						width = fignerprintGridFrame.getWidth();
						height = fignerprintGridFrame.getHeight();
					}
				});
		
		ImageButton cancelbtn = (ImageButton) this.rootView
				.findViewById(R.enrol_bralaro_fingerprint.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel_btn_click();
			}
		});

		control.setControlListener(new ControlListener() {

			@Override
			public void onInit(QEvent qEvent, Object... params) {
				// do nothing
			}

			@Override
			public void onFinish(QEvent Result, Object... params) {
				// do nothing
			}

			@Override
			public void onProgress(final QEvent qEvent, Object... params) {
				// Checked before posting to the UI thread, but not checked again inside run.
				if (isLeave)
					return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (qEvent == QEvent.onGoodSwipe) {
							// The two counts passed here and on a question swipe always sum to 6.
							bralaRoAnimation.startFingerprintGridAnimation(
									fignerprintGridFrame, width, height, 6, 0);
							progressBar.setProgress(++currectIndex);
							// Cases fall through on purpose. For example, currectIndex 3 enters
							// case 3 and falls into 2 and 1, enabling slots 3, 2 and 1 and leaving
							// 4 and 5 alone. Values above 5 hit default and change no slot.
							switch (currectIndex) {
							case 5:
								control.setImageViewEnable(image_enrol_5, true);
							case 4:
								control.setImageViewEnable(image_enrol_4, true);
							case 3:
								control.setImageViewEnable(image_enrol_3, true);
							case 2:
								control.setImageViewEnable(image_enrol_2, true);
							case 1:
								control.setImageViewEnable(image_enrol_1, true);
							default:
								break;
							}
							ReusableUtil.updateStatusTextView(
									label_using_finger,
									getString(R.string.good_swipe),
									Color.GREEN, 1000);
							soundPoolManager.play(SoundPoolManager.CORRECT_SOUND, 1.0F, 1.0F, 0, 0, 1.0F);
							// Re-arms the sensor so the next swipe is reported.
							control.triggerSensorToScan();
						} else if (qEvent == QEvent.onQuestionSwipe) {
							// Math.random gives a value in [0,1), so this gives an integer from 1
							// to 5. For example, 0.5 gives 3.5, which truncates to 3, so the grid
							// gets 3 and 3.
							int goodItems = (int) (Math.random() * 5 + 1);
							bralaRoAnimation.startFingerprintGridAnimation(
									fignerprintGridFrame, width, height, 6
											- goodItems, goodItems);
							ReusableUtil.updateStatusTextView(
									label_using_finger,
									getString(R.string.question_swipe),
									Color.RED, 1000);
							soundPoolManager.play(SoundPoolManager.INCORRECT_SOUND, 1.0F, 1.0F, 0, 0, 1.0F);
							control.triggerSensorToScan();
						} else if (qEvent == QEvent.onIOCompleted) {
							// The device is released before the success broadcast. That broadcast
							// reaches update only while this fragment is registered, and update
							// posts the success runnable.
							control.releaseDevice();
							BroadcastReceiveHandler.getInstance().notifyAll(
									new Intent(
											"ACTION_FINGER_ENROL_SUCCESS"));
							SwitchPage.switchPage(activity,
									SwitchPage.Page.CancelBack);
						} else if (qEvent == QEvent.onQuestionSwipe) {
							ReusableUtil.updateStatusTextView(
									label_using_finger,
									getString(R.string.question_swipe),
									Color.RED, 1000);
							control.triggerSensorToScan();
						} else if (qEvent == QEvent.onEnrolCompleted) {
							// nothing to do here
						} else if (qEvent == QEvent.onFingerOn) {
							// The stream id is kept for the stop in the onIOError branch.
							playingId = soundPoolManager.play(SoundPoolManager.SWIPE_SOUND, 1.0F, 1.0F, 0, 0, 1.0F);
							bralaRoAnimation
									.stopFingerprintGridAnimation(fignerprintGridFrame);
							bralaRoAnimation.startRadarAnimation(radar);
						} else if (qEvent == QEvent.onFingerOff) {
							bralaRoAnimation.stopRadarAnimation(radar);
						} else if (qEvent == QEvent.onIOError) {
							soundPoolManager.stop(playingId);
						}
					}
				});
			}
		});
		// Authorization starts only when the status message is empty. Otherwise the message is
		// shown in red and nothing starts until update rechecks on a permission or attach
		// broadcast.
		String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(),
				checkDeviceType, null);
		if (errorMsg.isEmpty()) {
			ReusableUtil.updateStatusTextView(label_using_finger,
					getString(R.string.swipe_your_finger),
					Color.rgb(152, 152, 152), -1);
			control.startAuthorize();
		} else {
			ReusableUtil.updateStatusTextView(label_using_finger, errorMsg,
					Color.RED, -1);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		ReusableUtil.Log(FRAGMENT_TAG, "onResume()");
		// Rebuilds the pool that onStop released, so play calls have a live pool.
		if (soundReleased) {
			soundPoolManager = new SoundPoolManager(getActivity());
			soundReleased = false;
		}
		// Authorization is restarted here after onStop or a screen-off broadcast stopped it.
		if (control != null)
			control.startAuthorize();
		// Restores the bar from the retained count after returning to the screen.
		progressBar.setProgress(currectIndex);
		// Paired with unregister in onStop, so broadcasts are handled only while started.
		BroadcastReceiveHandler.getInstance().register(this);

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only sets the flag; the control listener stays attached.
		isLeave = true;
		ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView()");
	}

	@Override
	public void onStop() {
		super.onStop();
		ReusableUtil.Log(FRAGMENT_TAG, "onStop()");
		if (control != null)
			control.stopAuthorize();
		// Released after stopping authorization; soundReleased tells onResume to rebuild.
		soundPoolManager.release();
		soundReleased = true;
		BroadcastReceiveHandler.getInstance().unregister(this);

	}

	protected void BackToPage(SwitchPage.Page page) {
		SwitchPage.switchPage(activity, page);
	}

	/**
	 * Expects each data object to be an Intent and dispatches on its action string.
	 */
	@Override
	public void update(Object data) {
		Intent intent = (Intent) data;
		String action = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, "action = " + action);
		if (action.equals("ACTION_FINGER_ENROL_SUCCESS")) {
			// A new Handler is bound to the calling thread's looper, so the success runnable runs
			// later on that thread.
			new Handler().post(onFingerEnrolSuccessRunnable);
		} else if (action.equals("ACTION_BACK_PRESSED")) {
			BackToPage(SwitchPage.Page.CancelBack);
		} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			// Authorization stops before leaving the page, so the control does not keep scanning a
			// detached device.
			control.stopAuthorize();
			BackToPage(SwitchPage.Page.CancelBack);
		} else if (action.equals("ACTION_GOT_PERMISSION")
				|| action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			// Repeats the device check from onCreateView, so a granted permission or re-attached
			// device resumes enrolment in place.
			String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(),
					checkDeviceType, null);
			if (errorMsg.isEmpty()) {
				ReusableUtil.updateStatusTextView(label_using_finger,
						getString(R.string.swipe_your_finger),
						Color.rgb(152, 152, 152), -1);
				control.startAuthorize();
			} else {
				ReusableUtil.updateStatusTextView(label_using_finger, errorMsg,
						Color.RED, -1);
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// Authorization is stopped here and started again in onResume.
			control.stopAuthorize();
		}

	}
}
