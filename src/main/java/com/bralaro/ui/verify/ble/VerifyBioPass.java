/*
 * Fragment screen for verification that puts a DrawView into the layout's slide frame and lets a
 * VerifyBioPassControl handle its touches. onCreateView builds the views and the control.
 * startAuthorizeFunction then registers a ControlListener on the UI thread and starts the control.
 * The control turns each init, progress and finish callback into a Runnable that rewrites the
 * status label on the UI thread, and stopAuthorizeFunction stops the control.
 */
package com.bralaro.ui.verify.ble;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralaro.control.verify.VerifyBioPassControl;
import com.bralaro.qplatform.R;

import utils.AuthFragment;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyBioPass extends AuthFragment {
	public String tag = VerifyBioPass.class.getSimpleName();
	private View rootView;
	private Activity context;
	private VerifyBioPassControl control;
	private TextView txtStatusView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.verify_bio_pass, container, false);
		// Kept as a field for posting to the UI thread later. startAuthorizeFunction and the
		// callbacks need onCreateView to have run, or context and control are null.
		context = getActivity();

		txtStatusView = (TextView) rootView
				.findViewById(R.verify_bio_pass.label_swipe_screen_to_verify);

		control = new VerifyBioPassControl(context);
		DrawView drawView = new DrawView(context);
		FrameLayout laySlide = (FrameLayout) rootView
				.findViewById(R.verify_bio_pass.lay_slide);
		laySlide.addView(drawView);

		// The view's touches go to the control's OnTouchListener rather than to DrawView's own
		// TouchListener.
		drawView.setOnTouchListener(control.getTouchListener());
		return rootView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Each callback asks the control for a Runnable built from the label, status and objects.
	 * runOnUiThread keeps the label update on the UI thread, whatever thread delivers the event.
	 */
	private void setListener() {
		control.setControlListener(new ControlListener() {

			@Override
			public void onInit(QEvent status, Object... objects) {
				// (handles) callback when verifying is initialized
				context.runOnUiThread(control.createInitRunnable(txtStatusView,
						status, objects));
			}

			@Override
			public void onProgress(QEvent status, Object... objects) {
				// (handles) callback while verifying is in progress
				context.runOnUiThread(control.createProgressRunnable(
						txtStatusView, status, objects));
			}

			@Override
			public void onFinish(QEvent status, Object... objects) {
				// (handles) callback when verifying is complete
				ReusableUtil.Log(tag, "onFinish.Status = " + status);
				context.runOnUiThread(control.createFinishRunnable(
						txtStatusView, status, objects));
			}

		});
	}

	@Override
	public void startAuthorizeFunction() {
		ReusableUtil.Log(tag, "startAuthorizeFunction");
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReusableUtil.Log(tag, "runOnUiThread");
				// Setting the listener before startAuthorize means the control already has a
				// receiver when it begins reporting.
				setListener();
				control.startAuthorize();
			}
		});

	}

	@Override
	public void stopAuthorizeFunction() {
		ReusableUtil.Log(tag, "stopAuthorizeFunction");
		control.stopAuthorize();

	}

	@Override
	public void resetAuthorizeFunction() {

	}

}
