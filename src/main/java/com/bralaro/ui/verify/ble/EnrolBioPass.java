/*
 * Fragment screen for enrolment that puts a DrawView inside the layout's slide frame and passes
 * its touches to a VerifyBioPassControl. The views and the control are built in onCreateView.
 * startAuthorizeFunction then registers a ControlListener on the UI thread and starts the control.
 * The control turns each init, progress or finish callback into a Runnable that updates the status
 * label on the UI thread, and stopAuthorizeFunction stops the control.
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

public class EnrolBioPass extends AuthFragment {
	public String tag = EnrolBioPass.class.getSimpleName();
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
		rootView = inflater.inflate(R.layout.enrol_bio_pass, container, false);
		// Stored because startAuthorizeFunction and the callbacks post through it. Those calls
		// need onCreateView to have run first, or context and control are still null.
		context = getActivity();

		txtStatusView = (TextView) rootView
				.findViewById(R.enrol_bio_pass.label_swipe_screen_to_verify);

		control = new VerifyBioPassControl(context);
		DrawView drawView = new DrawView(context);
		FrameLayout laySlide = (FrameLayout) rootView
				.findViewById(R.enrol_bio_pass.lay_slide);
		laySlide.addView(drawView);

		// This sets the control's listener as the view's OnTouchListener, which is separate from
		// DrawView's own TouchListener.
		drawView.setOnTouchListener(control.getTouchListener());
		return rootView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * The control builds each Runnable from the label, the status and the extra objects. Posting
	 * it with runOnUiThread keeps label changes on the UI thread, whatever thread reports the
	 * event.
	 */
	private void setListener() {
		control.setControlListener(new ControlListener() {

			@Override
			public void onInit(QEvent status, Object... objects) {
				// (handles) callback when enrolment is initialized
				context.runOnUiThread(control.createInitRunnable(txtStatusView,
						status, objects));
			}

			@Override
			public void onProgress(QEvent status, Object... objects) {
				// (handles) callback while enrolment is in progress
				context.runOnUiThread(control.createProgressRunnable(
						txtStatusView, status, objects));
			}

			@Override
			public void onFinish(QEvent status, Object... objects) {
				// (handles) callback when enrolment is complete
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
				// The listener is registered before startAuthorize so that the control has
				// somewhere to report from its very first event.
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
