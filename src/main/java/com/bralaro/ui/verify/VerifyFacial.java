/*
 * Runs face verification in a fragment: onCreateView builds a VerifyFacialControl around the
 * camera surface view and attaches a listener that does its view work on the UI thread. Init
 * results set the prompt or a no-template error, progress events start the verifying animation,
 * and results queue a message and a success or fail animation after it. Flags keep the animations
 * from overlapping, and a success broadcasts ACTION_FACIAL_VERIFY_SUCCESS with the account ID once
 * its animation ends.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.control.verify.VerifyFacialControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;

import utils.AuthFragment;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

/**
 * 臉照驗證所需要的Fragment
 * */
public class VerifyFacial extends AuthFragment
{
	public String TAG = VerifyFacial.class.getCanonicalName();	
	private DrawableCameraSurfaceView facialCamera;
	private View rootView;
	private ImageView anim_verifing, anim_result;
	private TextView message;
	private VerifyFacialControl facialControl;
	private BralaRoAnimDrawable verifingAnim;
	/**
	 * Activity cached in onCreate; the init and finish callbacks and startAuthorizeFunction use it
	 * to reach the UI thread.
	 */
	private Activity activity;
	//判斷是否正在分析臉照, 避免重複執行動畫.
	private boolean isInitSuccess = false;
	/**
	 * isVerifing is true while the verifying animation plays and is cleared when it finishes;
	 * isShowingResult is set when a result animation is queued and is cleared only when a fail
	 * animation ends, so after a success no further verifying animation starts.
	 */
	private boolean isVerifing = false;
	private boolean isShowingResult = false;
    protected int width;
    protected int height;
    
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.activity = getActivity();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate(R.layout.verify_facial, container, false);
		facialCamera = (DrawableCameraSurfaceView) rootView.findViewById( R.verify_facial.CameraSurfaceView );
		message = (TextView) rootView.findViewById( R.verify_facial.label_press_finger );
		anim_verifing = (ImageView) rootView.findViewById( R.verify_facial.anim_verifing );
		anim_result = (ImageView) rootView.findViewById( R.verify_facial.result );
		// The control is created with the view, so it exists only after onCreateView; start and
		// stop check it for null.
		facialControl = new VerifyFacialControl(activity, facialCamera);
		// One verifying drawable is reused for every attempt; its finish callback clears
		// isVerifing so the next progress event can start it again.
		verifingAnim = new BralaRoAnimDrawable((AnimationDrawable)anim_verifing.getDrawable())
		{
			@Override
			public void onAnimationFinish()
			{
				isVerifing = false;
				anim_verifing.setVisibility( View.INVISIBLE );
			}			
		};		
		setListener();
		
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	private void setListener()
	{
		facialControl.setControlListener( new ControlListener()
		{			
			@Override
			public void onInit(final QEvent Status, final Object... objects)
			{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						ReusableUtil.Log( TAG , "onInit.Status = " + Status);
						// isInitSuccess records whether init succeeded; failed results are only
						// animated when it is true, so a missing template leaves the red
						// no-template message in place.
						if(Status == QEvent.Init_Success){
							isInitSuccess = true;
							ReusableUtil.updateStatusTextView(message,
									  getString(R.string.verifying), // message
									  Color.rgb(0x98, 0x98, 0x98 ),  // text color: grey
									  Color.WHITE); // background color: white
						}else{
							isInitSuccess = false;
							rootView.setBackgroundResource(R.drawable.bkgd_login_face_front);
							ReusableUtil.updateStatusTextView(message,
									  getString(R.string.no_template), // message
									  Color.RED,  // text color: red
									  Color.WHITE); // background color: white
						}
					}
				});
			}

			@Override
			public void onProgress(QEvent reason, Object... objects) 
			{				
				getActivity().runOnUiThread(new Runnable()
				{					
					@Override
					public void run()
					{
						// Repeated progress events start the animation only when none is running
						// and no result is on screen.
						if(!isVerifing && !isShowingResult){
							isVerifing = true;
							anim_verifing.setVisibility( View.VISIBLE );	
							verifingAnim.start();	
						}
					}
				});								
			}

			@Override
			public void onFinish(final QEvent Result , final Object... objects)
			{
				ReusableUtil.Log( TAG , "onFinish.Status = " + Result);
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(Result==QEvent.Auth_Success){	
							isShowingResult = true;
							// The result image is swapped before its drawable is read below, so
							// the queued animation uses the success frames.
							anim_result.setImageResource(R.anim.anim_facial_success);
							verifingAnim.addNextShowMsg(message, //text view
														getString(R.string.identified_confirmed),  // message
														Color.GREEN, // text color: green
														1000); 
							verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable)anim_result.getDrawable()){
								@Override
								public void onAnimationFinish() {
									// The matched account ID arrives as the first callback
									// argument and is sent under KEY_ACCOUNT_ID.
									String accountID 	= (String) objects[0];

									Intent notifyActivity = new Intent();
									notifyActivity.setAction("ACTION_FACIAL_VERIFY_SUCCESS");						
									notifyActivity.putExtra("KEY_ACCOUNT_ID",accountID);
									BroadcastReceiveHandler.getInstance().notifyAll( notifyActivity  );
									
									anim_result.setVisibility( View.INVISIBLE );
								}
							});
						}else{
							if(isInitSuccess){
								isShowingResult = true;
								anim_result.setImageResource(R.anim.anim_facial_fail);
								verifingAnim.addNextShowMsg(message, //text view
															getString(R.string.identified_fail),  // message
															Color.RED, // text color: red
															1000); 
								verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable)anim_result.getDrawable()){
									@Override
									public void onAnimationFinish() {
										anim_result.setVisibility( View.INVISIBLE );
										// Clearing the flag after a failure lets the next progress
										// event start the verifying animation again.
										isShowingResult = false;
									}
								});
							}							
						}
					}
				});	
			}
		});
	}

	@Override
	public void startAuthorizeFunction()
	{		
		ReusableUtil.Log( TAG , "startAuthorizeFunction" );	
		if( facialControl != null)
		{
			// startAuthorize is posted to the UI thread, while stopAuthorizeFunction calls
			// stopAuthorize on the caller's thread.
			activity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					facialControl.startAuthorize();
				}
			});
		}
	}

	@Override
	public void stopAuthorizeFunction()
	{
		ReusableUtil.Log( TAG , "stopAuthorizeFunction" );	
		if( facialControl != null)
		{
			facialControl.stopAuthorize();
		}
	}	
	@Override
	public void resetAuthorizeFunction() {
		// do nothing
	}
}
