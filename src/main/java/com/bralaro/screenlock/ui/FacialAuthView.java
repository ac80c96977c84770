/*
 * Provides a face-verification view: a camera surface feeds VerifyFacialControl, and its callbacks
 * drive the status text and two animations. A successful result broadcasts
 * ACTION_FACIAL_VERIFY_SUCCESS, with the account id, to BroadcastReceiveHandler observers. The
 * flags isVerifing and isShowingResult keep animations from overlapping. A progress event starts
 * the verifying animation only when it is not already running and no result is being shown, and
 * the finish callbacks clear these flags. The listener is attached once in initView, while start
 * and stop only toggle the control.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.control.verify.VerifyFacialControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;

import utils.AuthFunctionView;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

class FacialAuthView extends AuthFunctionView {
	
	private DrawableCameraSurfaceView facialCamera;
	private VerifyFacialControl facialControl;
	private TextView message;
	private ImageView anim_verifing;
	private ImageView anim_result;
	private View rootView;
	private BralaRoAnimDrawable verifingAnim;
	
	/**
	 * isInitSuccess is false after a failed init, which suppresses the failure animation so the
	 * "no template" message stays visible.
	 */
	private boolean isInitSuccess = false;
	private boolean isVerifing = false;
	private boolean isShowingResult = false;
	private boolean isStartAuthorized = false;
	private Context context;
	public FacialAuthView(Context context) {
		super(context);
		this.context = context;
	}

	public FacialAuthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FacialAuthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	private void setListener() {
		
		facialControl.setControlListener(new ControlListener() {
			
			@Override
			public void onProgress(QEvent reason, Object... objects) {
				
				// This guard stops repeated progress events from restarting the verifying
				// animation while it is playing or while a result is shown.
				if(!isVerifing && !isShowingResult) {
					isVerifing = true;
					anim_verifing.setVisibility(View.VISIBLE);
					verifingAnim.start();
				}
			}
			
			@Override
			public void onInit(QEvent Status, Object... objects) {
				// Every init status other than Init_Success is treated as "no template": the
				// background changes and the message turns red.
				if(Status == QEvent.Init_Success) {
					isInitSuccess = true;
					ReusableUtil.updateStatusTextView(message, context.getString(R.string.verifying), Color.rgb(152, 152, 152), Color.WHITE);
				}
				else {
					isInitSuccess = false;
					rootView.setBackgroundResource(R.drawable.bkgd_login_face_front);
					ReusableUtil.updateStatusTextView(message, context.getString(R.string.no_template), Color.RED, Color.WHITE);
				}
			}
			
			@Override
			public void onFinish(QEvent Result, Object... objects) {
				
				if(Result == QEvent.Auth_Success) {
					// A success result sets isShowingResult and never resets it, so later progress
					// events start no further verifying animation.
					isShowingResult = true;
					anim_result.setImageResource(R.anim.anim_facial_success);
					verifingAnim.addNextShowMsg(message, context.getString(R.string.identified_confirmed), Color.GREEN, 1000);
					verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable)anim_result.getDrawable()){

						@Override
						public void onAnimationFinish() {
							// objects[0] must be the account id String; any other type throws
							// ClassCastException when the animation finishes.
							String accountID = (String)objects[0];
							Intent intent = new Intent();
							intent.setAction("ACTION_FACIAL_VERIFY_SUCCESS");
							intent.putExtra("KEY_ACCOUNT_ID", accountID);
							BroadcastReceiveHandler.getInstance().notifyAll(intent);
							anim_result.setVisibility(View.INVISIBLE);
						}
						
					});
					
				}
				else {
					// If this is the first time to show msg "No template", we shouldn't draw the face.
					if(isInitSuccess) {
						// Failure blocks new verifying animations until the fail animation's
						// finish callback clears isShowingResult, which allows another attempt.
						isShowingResult = true;
						anim_result.setImageResource(R.anim.anim_facial_fail);
						verifingAnim.addNextShowMsg(message, context.getString(R.string.identified_fail), Color.RED, 1000);
						verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable)anim_result.getDrawable()){

							@Override
							public void onAnimationFinish() {
								anim_result.setVisibility(View.INVISIBLE);
								isShowingResult = false;
							}
							
						});
					}
				}

				

			}
		});
		
	}

	@Override
	protected void initView(Context context) {
		
		rootView = View.inflate(context, R.layout.verify_facial, null );
		facialCamera = (DrawableCameraSurfaceView)rootView.findViewById(R.verify_facial.CameraSurfaceView);
		message = (TextView)rootView.findViewById(R.verify_facial.label_press_finger);
		anim_verifing = (ImageView)rootView.findViewById(R.verify_facial.anim_verifing);
		anim_result = (ImageView)rootView.findViewById(R.verify_facial.result);
		facialControl = new VerifyFacialControl(context,facialCamera);
		// The finish callback clears isVerifing, which lets the next progress event restart the
		// animation.
		verifingAnim = new BralaRoAnimDrawable((AnimationDrawable)anim_verifing.getDrawable()) {
			
			@Override
			public void onAnimationFinish() {
				isVerifing = false;
				anim_verifing.setVisibility(View.INVISIBLE);
			}
		};
		
		// The listener is set here, once per initView, rather than on each start.
		setListener();
	}

	@Override
	public void startAuthorizeFunction() {
		// start and stop do nothing until initView has created the control.
		if (facialControl != null){
			isStartAuthorized = true;
			facialControl.startAuthorize();}
	}

	@Override
	public void stopAuthorizeFunction() {
		if(facialControl != null)
			facialControl.stopAuthorize();
	}

	@Override
	public View getView() {
		return rootView;
	}

}
