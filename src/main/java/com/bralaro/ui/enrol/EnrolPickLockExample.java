/*
 * Plays a looping demonstration of the enrolment gesture before the user moves on to picture
 * selection. onViewCreated slides the hand image in while a signal circle pulses. When the slide
 * ends, an arrow frame animation runs, and its finish plays a fingerprint scan forward with the
 * white image and backward with the green one, then hides the scan and hand and calls
 * show_pic.startVerify. When show_pic reports its own animation finished, runagain is posted a
 * second later to reset show_pic and restart the slide, and onDestroyView removes any such pending
 * post. Next switches to the picture selection page, cancel to CancelBack.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.bralaro.ui.component.PickLockExampleView;
import com.bralaro.ui.component.ScanImageAnimView;

import utils.SwitchPage;

public class EnrolPickLockExample extends Fragment implements View.OnClickListener{
    
	private Activity activity;
	private View rootView;
	private Button next_btn;
	private ImageButton cancel_btn;
	private ImageView examplehead , signalcircle,picklockarrowin;
	private PickLockExampleView show_pic;
	private ScanImageAnimView scanimageview;
	private Animation am;
	private BralaRoAnimDrawable picklockarrowinAnim;
	private Animation logoMoveAnimation;
	private Handler mHandler;
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		// Created on the thread that runs onCreate, the main thread, so runagain posted to it
		// touches views on the UI thread.
		mHandler = new Handler();
	}
	
	/**
	 * Alpha pulse for the signal circle, from 20% to full opacity over 1500 ms, reversing and
	 * repeating until the slide's onAnimationEnd clears it.
	 */
	private void initAnim() {
		am = new AlphaAnimation(0.2f, 1.0f);
		am.setDuration(1500);
		am.setRepeatCount(Animation.INFINITE);
		am.setRepeatMode(Animation.REVERSE);
	}
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		
    	rootView = inflater.inflate(R.layout.enrol_picklock_example, container, false);
		// am must exist before the slide listener set in onViewCreated starts it.
		initAnim();
		show_pic = (PickLockExampleView) rootView.findViewById(R.enrol_picklock_example.showpic);
		
		cancel_btn = (ImageButton)rootView.findViewById(R.enrol_picklock_example.cancelbtn);
		next_btn = (Button)rootView.findViewById(R.enrol_picklock_example.next_btn);
		examplehead = (ImageView)rootView.findViewById(R.enrol_picklock_example.example_head);
		signalcircle= (ImageView)rootView.findViewById(R.enrol_picklock_example.signalcircle);
		picklockarrowin= (ImageView)rootView.findViewById(R.enrol_picklock_example.center_fingerprint);
		scanimageview = (ScanImageAnimView)rootView.findViewById(R.enrol_picklock_example.scanimageview);
		
		// Together with runagain this closes the loop, so each finished example schedules the next
		// one.
		show_pic.setOnAnimationFinishListener(new PickLockExampleView.OnAnimationFinishListener() {
			@Override
			public void OnAnimationFinish() {
				// replay the example after a short pause
	    		mHandler.postDelayed(runagain, 1000);
			}
		});
	
		// The drawable of picklockarrowin must be an AnimationDrawable, or this cast throws.
		picklockarrowinAnim = new BralaRoAnimDrawable((AnimationDrawable)picklockarrowin.getDrawable()) {
			
			@Override
			public void onAnimationFinish() {
				// The frame animation can finish after the fragment is detached, and getResources
				// needs it attached, so the whole scan sequence is skipped then.
				if (EnrolPickLockExample.this.isAdded()) {
					picklockarrowin.setVisibility(View.INVISIBLE);
					scanimageview.setVisibility(View.VISIBLE);
					// The background is cleared so the forward scan of the white fingerprint
					// starts over an empty view.
					scanimageview.setBackgroundDrawable(null);
					// play scan animation forward:
					scanimageview.playAnimation(
							((BitmapDrawable) EnrolPickLockExample.this.getResources().getDrawable(
									R.drawable.white_fingerprint)).getBitmap(),
							500, ScanImageAnimView.SCAN_METHOD.NORMAL,
							new ScanImageAnimView.scanfinihlistener() {
								@Override
								public void onScanAnimFinish() {
									if (!EnrolPickLockExample.this.isAdded()) {
										return;
									}
									// The white fingerprint is left as background so the reverse
									// scan of the green one plays over it.
									scanimageview
											.setBackgroundResource(R.drawable.white_fingerprint);
									// play scan animation backward:
									scanimageview
											.playAnimation(
													((BitmapDrawable) EnrolPickLockExample.this.getResources()
															.getDrawable(
																	R.drawable.ble_green_fingerprint))
															.getBitmap(), 500,
													ScanImageAnimView.SCAN_METHOD.REVERSE,
													new ScanImageAnimView.scanfinihlistener() {

														@Override
														public void onScanAnimFinish() {
															scanimageview
																	.setVisibility(View.INVISIBLE);
															
															// Hiding the scan view and the hand leaves show_pic
															// to play its verify animation.
															examplehead.setVisibility(View.INVISIBLE);
															show_pic.startVerify();
															
														}
													});
								}
							});
				}

			}
		};

		setOnclickListner();
		
		return rootView;
    }
    
    /**
     * Fields are read when the runnable runs, so logoMoveAnimation, set in onViewCreated, is
     * already loaded by then.
     */
    private Runnable runagain = new Runnable() {
        public void run() {
    		show_pic.reset();
    		examplehead.startAnimation(logoMoveAnimation);
        }
    };
    
   
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loaded once per view; the same animation and listener are reused by runagain on every
		// replay.
		logoMoveAnimation = AnimationUtils.loadAnimation(activity, R.anim.example_hand_move_in);
		logoMoveAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				signalcircle.setVisibility(View.VISIBLE);
				signalcircle.startAnimation(am);
				examplehead.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stops the infinitely repeating pulse before the arrow animation starts.
				signalcircle.clearAnimation();
				signalcircle.setVisibility(View.INVISIBLE);
				picklockarrowin.setVisibility(View.VISIBLE);
				picklockarrowinAnim.start();
				
			}
			
		});
		
		// Starts the first cycle; runagain starts the later ones.
		examplehead.startAnimation(logoMoveAnimation);

		
	}
    
    private void setOnclickListner()
    {
    	cancel_btn.setOnClickListener(this);
    	next_btn.setOnClickListener(this);
    }
    @Override
	public void onClick(View v) {
    	if(v == null)
    		return ;
    	
    	else if(v == cancel_btn) //cancel button
    	{
    		SwitchPage.switchPage(activity, SwitchPage.Page.CancelBack);
    	}
    	else if(v == next_btn) 
    	{
    		// move to next step
    		SwitchPage.switchPage(activity, SwitchPage.Page.EnrolPicLockSelectPic);
    	}
	}
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a replay still waiting on the handler so it does not run against a destroyed view.
		mHandler.removeCallbacks(runagain);
	}

}
