/*
 * Runs voice enrolment as repeated rounds: a three-second countdown, then recording through the
 * control, whose volume reports scroll a bar graph. Each EnrollSuccess result plays an animation,
 * and once the animation ends the progress sheet advances. After enrollCount successes the account
 * id is broadcast and the screen leaves, while a timeout or too-short audio plays a fail animation
 * and restarts the countdown. All timing goes through one Handler, which onDestroyView clears
 * before broadcasting failure if no result was sent.
 */
package com.bralaro.ui.enrol;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaro.control.enrol.EnrolVoiceControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.bralaro.ui.component.GraphViewData;
import com.bralaro.ui.component.VoiceBarGraphView;
import com.jjoe64.graphview.GraphViewSeries;

import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;
import utils.SwitchPage;
import utils.SwitchPage.Page;

public class EnrolVoice extends EnrolFragment {
	public static final String FRAGMENT_TAG = EnrolVoice.class.getSimpleName();
	/**
	 * Countdown length in seconds before each recording starts.
	 */
	private final int WAIT_SECOND = 3;
	/**
	 * Seconds left in the current countdown; count_ui_runnable lowers it once per second and
	 * stopAuthorizeFunction resets it.
	 */
	private int currectWaitverifySecond = WAIT_SECOND;

	private TextView waitSecondTextView;
	private View rootView;
	private EnrolVoiceControl control;

	private LinearLayout voicebarlayout;
	private GraphViewSeries exampleSeries;
	/**
	 * Number of bars in the scrolling volume graph; the first and last are fixed edge bars.
	 */
	private final int barCounts = 150;
	private GraphViewData[] voice_data;
	private VoiceBarGraphView graphView;
	private Runnable voiceAnimation;
	private ImageView anim_result;
	private ImageView bkgd_bio_enroll_voice_x2_opaque_sheet;
	/**
	 * Successful enrolments so far; checkfornext compares it with enrollCount, and the sheet
	 * images cover counts 1 to 3.
	 */
	private int currectIndex = 0;
	private int enrollCount = 3;;

	private String accountId;
	private TextView statusTextView;
	private boolean isUsingBySDK;
	/**
	 * Set once a success or failure broadcast has gone out, so onDestroyView sends the failure
	 * broadcast only when nothing was sent.
	 */
	private boolean isNotify = false;

	@Override
	public void onResume() {
		super.onResume();
		ReusableUtil.Log(FRAGMENT_TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		ReusableUtil.Log(FRAGMENT_TAG, "onPause");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ReusableUtil.Log(FRAGMENT_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The control lives as long as the fragment; its listener is attached in onCreateView.
		control_init();
	}

	private void control_init() {
		control = new EnrolVoiceControl(getActivity());
	}

	private void success_anim(final String AccountID) {
		anim_result.setImageResource(R.anim.anim_voice_success);
		anim_result.setVisibility(View.VISIBLE);
		new BralaRoAnimDrawable((AnimationDrawable) anim_result.getDrawable()) {
			@Override
			public void onAnimationFinish() {
				// Counting happens when the animation ends, so the sheet change and the next step
				// follow the animation rather than the result event.
				currectIndex++;
				if (currectIndex == 1) {
					bkgd_bio_enroll_voice_x2_opaque_sheet
							.setImageResource(R.drawable.bkgd_bio_enroll_voice_x2_opaque_sheet_1);
				} else if (currectIndex == 2) {
					bkgd_bio_enroll_voice_x2_opaque_sheet
							.setImageResource(R.drawable.bkgd_bio_enroll_voice_x2_opaque_sheet_2);
				} else if (currectIndex == 3) {
					bkgd_bio_enroll_voice_x2_opaque_sheet
							.setImageResource(R.drawable.bkgd_bio_enroll_voice_x2_opaque_sheet_3);
				}
				anim_result.setVisibility(View.INVISIBLE);
				// Either finishes enrolment or starts the next countdown.
				checkfornext(AccountID);
			}
		}.start();
		ReusableUtil.updateStatusTextView(statusTextView,
				getString(R.string.good_enrollment), Color.GREEN, Color.WHITE);
	}

	private void fail_anim() {
		anim_result.setImageResource(R.anim.anim_voice_fail);
		anim_result.setVisibility(View.VISIBLE);
		new BralaRoAnimDrawable((AnimationDrawable) anim_result.getDrawable()) {
			@Override
			public void onAnimationFinish() {
				anim_result.setVisibility(View.INVISIBLE);
			}
		}.start();
		// The countdown restarts at once, while the fail animation is still playing.
		startWaitverifySecondToEnrol();
	}

	private void checkfornext(final String AccountID) {
		// With enrollCount 3 this branch runs after the third success; counts 1 and 2 start
		// another countdown instead.
		if (currectIndex == enrollCount) {
			
			// Capture stops now; the broadcast and page switch follow 500 ms later through the
			// handler.
			control.stopAuthorize();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					
					
					Intent intent = new Intent(
							QConfig.QAction.ACTION_VOICE_ENROLL_SUCCESS);
					// Passes the account id from the EnrollSuccess event to receivers of the
					// success broadcast.
					intent.putExtra("KEY_ACCOUNT_ID", AccountID);
					BroadcastReceiveHandler.getInstance().notifyAll(intent);
					SwitchPage.switchPage(getActivity(), Page.CancelBack);
					// Marks the result as sent so onDestroyView does not also broadcast failure.
					isNotify = true;
				}
			}, 500);
		} else {
			startWaitverifySecondToEnrol();
		}
	}

	private void control_set_listener() {
		control.setControlListener(new ControlListener() {
			@Override
			public void onProgress(QEvent Status, Object... objects) {
				// Volume updates feed the bar graph; other progress events are ignored.
				if (Status == QEvent.onCurrentVolume) {
					startVoiceAnimation((Double) objects[0]);
				}
			}

			@Override
			public void onInit(QEvent Status, Object... objects) {
			}

			@Override
			public void onFinish(final QEvent Result, final Object... objects) {
				// Results are handled on the UI thread because they change views and start
				// animations.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (Result) {
						case EnrollSuccess:
							// The first event argument carries the account id; results other than
							// these three cases change nothing.
							success_anim((String) objects[0]);
							break;
						case Timeout_Fail:
							fail_anim();
							ReusableUtil.updateStatusTextView(statusTextView,
									getString(R.string.bad_enrollment),
									Color.RED, Color.WHITE);
							break;
						case AudioTooShort:
							fail_anim();
							ReusableUtil.updateStatusTextView(statusTextView,
									getString(R.string.audio_too_short),
									Color.RED, Color.WHITE);
							break;
						}
					}
				});
			}
		});
	}

	protected void cancel_btn_click() {
		SwitchPage.switchPage(getActivity(), Page.CancelBack);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		rootView = inflater.inflate(R.layout.enrol_voice, container, false);

		anim_result = (ImageView) rootView
				.findViewById(R.enrol_voice.anim_voice_result);

		voicebarlayout = (LinearLayout) rootView
				.findViewById(R.enrol_voice.voice_show_bar);

		waitSecondTextView = (TextView) rootView
				.findViewById(R.enrol_voice.count);

		statusTextView = (TextView) rootView
				.findViewById(R.enrol_voice.statusTextView);
		statusTextView.setVisibility(View.INVISIBLE);
		
		bkgd_bio_enroll_voice_x2_opaque_sheet = (ImageView) rootView
				.findViewById(R.enrol_voice.bkgd_bio_enroll_voice_x2_opaque_sheet);

		// The listener is attached before startAuthorizeFunction starts the countdown that ends in
		// control.startAuthorize.
		control_set_listener();
		
		startAuthorizeFunction();

		// Back
		ImageButton cancelbtn = (ImageButton) rootView
				.findViewById(R.enrol_voice.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel_btn_click();
			}
		});

		return rootView;
	}

	private void startVoiceAnimation(final double voiceData) {
		voiceAnimation = new Runnable() {
			@Override
			public void run() {
				// The graph view and series are removed and added back on each frame so the new
				// values are drawn.
				voicebarlayout.removeAllViewsInLayout();
				graphView.removeSeries(exampleSeries);

				double tmpvoiceData;
				// Volumes at or below 10 become a floor of 0.1; higher ones drop by 10 and are
				// capped at 30 below, and the bar is the square. E.g. 25 gives 15 and 225, 50
				// gives 30 and 900, 8 gives 0.1 and 0.01.
				if (voiceData > 10)
					tmpvoiceData = voiceData - 10;
				else
					tmpvoiceData = 0.1;

				double _voiceData;
				if (tmpvoiceData > 30)
					_voiceData = 30;
				else
					_voiceData = tmpvoiceData;

				// The two edge bars are fixed at 30 squared, the largest value a sample can reach,
				// so every frame has the same top value.
				voice_data[0].setData(0, Math.pow(30, 2));
				voice_data[barCounts - 1].setData(barCounts - 1,
						Math.pow(30, 2));

				// Each inner bar takes its right neighbour's height, scrolling the graph left by
				// one; bar 148 briefly copies the fixed last bar before the new sample replaces
				// it.
				for (int i = 1; i < (barCounts - 1); i++) {
					voice_data[i].setData(i, voice_data[i + 1].getY());
				}
				voice_data[barCounts - 2].setData(barCounts - 2, Math.pow(
						_voiceData, 2));

				exampleSeries.resetData(voice_data);
				graphView.addSeries(exampleSeries);
				voicebarlayout.addView(graphView);
			}
		};
		// Posted so the redraw runs on the handler's thread whichever thread reported the volume,
		// and so stopAuthorizeFunction can remove it while it is still pending.
		handler.post(voiceAnimation);
	}

	/**
	 * Shows the count and schedules the first tick one second later.
	 */
	private void startWaitverifySecondToEnrol() {
		waitSecondTextView.setVisibility(View.VISIBLE);
		handler.postDelayed(count_ui_runnable, 1000);
	}

	private Handler handler = new Handler();

	private Runnable count_ui_runnable = new Runnable() {
		@Override
		public void run() {
			ReusableUtil.Log(FRAGMENT_TAG, "getActivity() = " + getActivity());
			ReusableUtil.Log(FRAGMENT_TAG, "isResumed() = " + isResumed());
			ReusableUtil.Log(FRAGMENT_TAG, "isVisible() = " + isVisible());

			// With WAIT_SECOND 3, the first tick shows 2 and the second shows 1; the third tick,
			// about three seconds after the start, begins recording.
			if (currectWaitverifySecond <= 1) {
				// Clears any other queued tick or redraw and resets the counter before recording
				// starts, so no earlier countdown keeps running.
				stopAuthorizeFunction();
				
				statusTextView.setVisibility(View.VISIBLE);
				statusTextView.setTextColor(Color.WHITE);
				statusTextView.setText(getString(R.string.speak_in));
				waitSecondTextView.setVisibility(View.GONE);
				// Puts the starting number back for the next countdown.
				waitSecondTextView.setText(String.valueOf(WAIT_SECOND));
				// Draws the graph at near-zero volume before capture begins.
				startVoiceAnimation(0.0);
				control.startAuthorize();
				currectWaitverifySecond = WAIT_SECOND;
			} else {
				currectWaitverifySecond = currectWaitverifySecond - 1;
				waitSecondTextView.setText(String
						.valueOf(currectWaitverifySecond));
				// Posts itself again for the next second.
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView");
		stopAuthorizeFunction();
		// A null token removes every pending post on this handler, including ticks and redraws. If
		// the view goes before the 500 ms success post runs, that post is dropped and the failure
		// broadcast below is sent.
		handler.removeCallbacksAndMessages(null);
		
		if (!isNotify) {
			BroadcastReceiveHandler.getInstance().notifyAll(
					new Intent("ACTION_VOICE_ENROLL_FAIL"));
			isNotify = true;
		}
	}

	public void setUsingBySDK(boolean isUsingBySDK, String accountId) {
		this.isUsingBySDK = isUsingBySDK;
		this.accountId = accountId;
	}

	/**
	 * Schedules the first countdown tick one second ahead, then builds the 150 zero-height bars,
	 * the series and the graph, so they exist before that tick draws.
	 */
	protected void startAuthorizeFunction() {
		startWaitverifySecondToEnrol();
		voice_data = new GraphViewData[barCounts];
		for (int i = 0; i < barCounts; i++) {
			voice_data[i] = new GraphViewData(i, 0.0);
		}
		exampleSeries = new GraphViewSeries(voice_data);
		graphView = new VoiceBarGraphView(getActivity(), "");
		graphView.setShowHorizontalLabels(false);
		graphView.setShowVerticalLabels(false);
	}
	/**
	 * Stops capture, cancels pending ticks and redraws, and resets the countdown; it runs before
	 * each recording and when the view is destroyed.
	 */
	private void stopAuthorizeFunction() {
		control.stopAuthorize();
		handler.removeCallbacks(count_ui_runnable);
		if (voiceAnimation != null)
			handler.removeCallbacks(voiceAnimation);
		currectWaitverifySecond = WAIT_SECOND;
	}
}
