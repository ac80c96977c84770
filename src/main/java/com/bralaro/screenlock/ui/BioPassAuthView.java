/*
 * Provides a slide-gesture authentication view built around VerifyBioPassControl. Touches on a
 * DrawView placed in the slide area go to the control's touch listener. Control callbacks are
 * posted through a Handler, so the runnables the control builds update the status text on the
 * Handler's thread. startAuthorizeFunction attaches the listener and then starts the control;
 * stopAuthorizeFunction stops it and drops any updates still queued.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralaro.control.verify.VerifyBioPassControl;
import com.bralaro.qplatform.R;
import com.bralaro.ui.verify.ble.DrawView;

import utils.AuthFunctionView;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

class BioPassAuthView extends AuthFunctionView {

	protected static final String TAG = BioPassAuthView.class.getSimpleName();
	private View rootView;
	private VerifyBioPassControl control;
	private TextView txtStatusView;
	/**
	 * The Handler is bound to the looper of the thread that constructs this view, so the posted
	 * runnables run there.
	 */
	private Handler handler = new Handler();

	private Context context;
	public BioPassAuthView(Context context) {
		super(context);
		this.context = context;
	}

	public BioPassAuthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public BioPassAuthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void initView(Context context) {

		rootView = View.inflate(context, R.layout.verify_bio_pass, null );
		control = new VerifyBioPassControl(context);

		txtStatusView = (TextView)rootView.findViewById(R.verify_bio_pass.label_swipe_screen_to_verify);

		control = new VerifyBioPassControl(context);
		DrawView drawView = new DrawView(context);
		FrameLayout laySlide = (FrameLayout) rootView.findViewById(R.verify_bio_pass.lay_slide);
		laySlide.addView(drawView);
		// Touch events on the slide area drive the verification gesture inside the control.
		drawView.setOnTouchListener(control.getTouchListener());
	}

	private void setListener() {

		control.setControlListener(new ControlListener() {

			@Override
			public void onInit(QEvent event, Object... objects) {
				handler.post(control.createInitRunnable(txtStatusView,event,objects));
			}

			@Override
			public void onProgress(QEvent reason, Object... objects) {
				handler.post(control.createProgressRunnable(txtStatusView, reason, objects));
			}

			@Override
			public void onFinish(QEvent result, Object... objects) {
				ReusableUtil.Log(TAG, "onFinish.Status = " + result);
				handler.post(control.createFinishRunnable(txtStatusView, result, objects));
			}
		});


	}

	@Override
	public void startAuthorizeFunction() {		
		// The listener is set before the control starts, so callbacks raised during start have a
		// receiver.
		setListener();
		control.startAuthorize();	
	}

	@Override
	public void stopAuthorizeFunction() {
		control.stopAuthorize();
		// A null token removes every pending runnable, so no status update runs after stopping.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public View getView() {
		return rootView;
	}

}
