/*
 * Verifies a user by picture lock: a saved background picture and number are read from shared
 * preferences, and the user must move a finger to the right number on a FingerNumberView. Before
 * that UI is shown, startAuthorizeFunction links to a BLE BioPass device, either by connecting to
 * devices BLEManager already lists or by having EnrolBioPassSettingControl search, whose onInit
 * and onProgress callbacks set the status text and call showUI or hideUI. A correct number
 * broadcasts success after one second, and wrong numbers raise a saved counter that blocks
 * verification at three. onCreate must run before onCreateView, which uses the control and data it
 * builds.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.control.enrol.EnrolBioPassSettingControl;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.FingerNumberView;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.bralaro.ui.component.ScanImageAnimView;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ConnectionListener;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;

import java.util.HashSet;
import java.util.Set;

import utils.AuthFragment;
import utils.ControlListener;
import utils.PicLockSettingData;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyPicLock extends AuthFragment implements ControlListener{

	/**
	 * Addresses read from preferences; onProgress connects only to found devices whose address is
	 * in this set.
	 */
	private Set<String> ConnectedBioPassDevices;
	public static final String FRAGMENT_TAG = VerifyPicLock.class.getSimpleName();
	private Activity activity;
	
	private View rootView;
	private TextView message;
	private ImageView show_pic;
	private RelativeLayout decide_area;
	private FingerNumberView fingernum_view;
	private ImageView signalcircle;
	private ImageView centerfinger;
	private ScanImageAnimView scanimageview;
	private BralaRoAnimDrawable verifingAnim;
	
	private EnrolBioPassSettingControl control;
	private PicLockSettingData data;
	private SharedPreferences settings;
	
	/**
	 * Set true once a connection is made or started, and false when init fails, is cancelled or
	 * the last device is lost.
	 */
	private boolean connectflag = false; 
	/**
	 * True only when both a background resource and a number were saved; otherwise the finger UI
	 * stays hidden and the user is asked to set up first.
	 */
	private boolean is_setting_already;
	/**
	 * -99999 is the default when no position was saved; onCreate overwrites both from preferences.
	 */
	private float decide_x = -99999;
	private float	decide_y = -99999;
	/**
	 * Set from the saved failure count in onCreate or after a third wrong number; once true,
	 * startAuthorizeFunction only hides the UI and shows the lockout text.
	 */
	private boolean trytoomanytimes = false;
	/**
	 * Lets a new press cancel the delayed circle restore that follows a wrong number:
	 * PushDownStart sets it false before that one-second delay ends.
	 */
	private boolean show_circle = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		data = new PicLockSettingData();
		settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// 0 and -1 are the "not saved" values tested below.
		int bkgd_res = settings.getInt("PicLockBackgrouldResID",  0);
		int num = settings.getInt("PicLockDecideNum", -1);
		
		int times = settings.getInt("TryToVerifyTimes", 0);
		// With 3 or more stored failures the fragment starts locked out, so one more wrong attempt
		// is never needed.
		if(times >= 3){
			trytoomanytimes = true;
		}
		
		// Both values must be saved. If only the number is missing, the saved picture is not
		// applied; the default picture is used only when no picture was saved.
		if(bkgd_res != 0 && num != -1){
			data.setPic(bkgd_res);
			data.setNum(num);
			is_setting_already = true;
		}else{
			if(bkgd_res == 0)
				data.setPic(R.drawable.bio_photo_bkgd_01);
		}
		
		decide_x = settings.getFloat("PicLockPosX", -99999);
		decide_y = settings.getFloat("PicLockPosY", -99999);
		
		control = new EnrolBioPassSettingControl(activity);
		// The empty-set default keeps this non-null when the key was never written.
		ConnectedBioPassDevices = settings.getStringSet("ConnectedBioPassDevices", new HashSet<String>());
		ReusableUtil.Log("Robin", "Bluetooth:"+ConnectedBioPassDevices);	
	}
	
	private Animation am;
	/**
	 * Fades from 20% to full opacity over 1.5 s, then back again, forever, giving the signal
	 * circle its pulse; onCreateView calls this before any startAnimation(am).
	 */
	private void initAnim(){
		am = new AlphaAnimation(0.2f, 1f);
		am.setDuration(1500);
		am.setRepeatCount(Animation.INFINITE);
		am.setRepeatMode(Animation.REVERSE);
	}
	// broadcast a successful verification for the logged-in account.
	private void onGrant(){
		String accountID = QAccountManager.getInstance(activity).getLoginAccountId();
		Intent intent = new Intent();
		intent.setAction("ACTION_BIOPASS_VERIFY_SUCCESS");
		intent.putExtra("KEY_ACCOUNT_ID", accountID);
		BroadcastReceiveHandler.getInstance().notifyAll(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.verify_piclock, container, false);
		// Control callbacks come back to this fragment; onDestroyView detaches the listener again.
		control.setControlListener(this);
		
		show_pic = (ImageView)rootView.findViewById(R.verify_piclock.showpic);
		message = (TextView)rootView.findViewById(R.verify_piclock.message);
		decide_area = (RelativeLayout)rootView.findViewById(R.verify_piclock.decide_area);
		fingernum_view = (FingerNumberView)rootView.findViewById(R.verify_piclock.gridnum_view);
		signalcircle = (ImageView)rootView.findViewById(R.verify_piclock.signalcircle);
		centerfinger = (ImageView)rootView.findViewById(R.verify_piclock.center_fingerprint);
		scanimageview = (ScanImageAnimView)rootView.findViewById(R.verify_piclock.scanimageview);
	
		// When the fingerprint frame animation ends, a white print is scanned in over 500 ms, then
		// a green print is scanned in reverse over 500 ms, and only then does
		// fingernum_view.startVerify begin checking the number.
		verifingAnim = new BralaRoAnimDrawable((AnimationDrawable)centerfinger.getDrawable()) {
			
			@Override
			public void onAnimationFinish() {
				
				centerfinger.setVisibility(View.INVISIBLE);
				scanimageview.setVisibility(View.VISIBLE);
				scanimageview.setBackgroundDrawable(null);
				scanimageview.playAnimation(((BitmapDrawable)(VerifyPicLock.this.getResources().getDrawable(R.drawable.white_fingerprint))).getBitmap(), 500, 
						ScanImageAnimView.SCAN_METHOD.NORMAL, new ScanImageAnimView.scanfinihlistener() {
							
							@Override
							public void onScanAnimFinish() {
								
								scanimageview.setBackgroundResource(R.drawable.white_fingerprint);
								scanimageview.playAnimation(((BitmapDrawable)(VerifyPicLock.this.getResources().getDrawable(R.drawable.ble_green_fingerprint))).getBitmap(), 500, 
										ScanImageAnimView.SCAN_METHOD.REVERSE, new ScanImageAnimView.scanfinihlistener() {
											
											@Override
											public void onScanAnimFinish() {
												scanimageview.setVisibility(View.INVISIBLE);
												fingernum_view.startVerify();
											}
										});
							}
						});
			}
		};
		
		initAnim();
		
		// Only with saved settings does the number view get a number and a result listener.
		if(is_setting_already){
			signalcircle.startAnimation(am);
			show_pic.setImageResource(data.getPic());
			fingernum_view.setNumber(data.getSelectNum());
			fingernum_view.setOnResultListener(new FingerNumberView.OnResultListener() {
				@Override
				public void onResult(FingerNumberView.MoveResult result) {
					// A correct number turns the text green, then onGrant runs 1000 ms later so
					// the message stays visible first.
					if(result == FingerNumberView.MoveResult.CorrectNum){
						ReusableUtil.updateStatusTextView(message, getString(R.string.ble_auth_success), Color.GREEN, -1);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								onGrant();
							}
						}, 1000);
					}else if(result == FingerNumberView.MoveResult.WrongNumber){
						
						// Read, increment and commit the counter at once; for example, a stored 2
						// becomes 3 and triggers the lockout branch.
						int trytimes = settings.getInt("TryToVerifyTimes", 0);
						trytimes++;
						settings.edit().putInt("TryToVerifyTimes", trytimes).commit();
						if(trytimes >= 3){
							trytoomanytimes = true;
							hideUI();
							ReusableUtil.updateStatusTextView(message, getString(R.string.ble_try_too_many_times), Color.RED, -1);
						}else{
							ReusableUtil.updateStatusTextView(message, getString(R.string.try_again), Color.RED, 800);
						}
					}else{
						ReusableUtil.updateStatusTextView(message, getString(R.string.ble_move_to_correct), Color.RED, 200);
					} 
				}
				@Override
				public void onProgressing(final FingerNumberView.MoveResult result) {
					// All view changes for progress events are posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A press hides the pulsing circle and starts the verifying animation
							// chain.
							if(result == FingerNumberView.MoveResult.PushDownStart){
								show_circle = false;
								signalcircle.setVisibility(View.INVISIBLE);
								signalcircle.clearAnimation();
								centerfinger.setVisibility(View.VISIBLE);
								verifingAnim.start();
							}else if(result == FingerNumberView.MoveResult.WrongNumber){
								show_circle = true;
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										fingernum_view.reset();
										if(show_circle){
											signalcircle.setVisibility(View.VISIBLE);
											signalcircle.startAnimation(am);
										}
									}
								}, 1000);
								centerfinger.setVisibility(View.INVISIBLE);	
							}				
							else{
								show_circle = true;
								signalcircle.setVisibility(View.VISIBLE);
								signalcircle.startAnimation(am);
								verifingAnim.stop();
								scanimageview.setBackgroundDrawable(null);
								scanimageview.stopAnimation();
								centerfinger.setVisibility(View.INVISIBLE);	
							}
						}
					});
				}
			});
		}else{
			hideUI();
		}

		return rootView;
	}

	private void showUI(){
		signalcircle.setVisibility(View.VISIBLE);
		signalcircle.startAnimation(am);
		fingernum_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clearing the animation is needed as well as hiding, or the alpha pulse keeps running on the
	 * hidden circle.
	 */
	private void hideUI(){
		signalcircle.setVisibility(View.INVISIBLE);
		signalcircle.clearAnimation();
		fingernum_view.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stop authorizing and drop the listener so control callbacks no longer reach this
		// destroyed view.
		stopAuthorizeFunction();
        control.setControlListener(null);
	}

	@Override
	public void startAuthorizeFunction() {
	
		if (!isDetached()) {
			if (trytoomanytimes) {
				hideUI();
				ReusableUtil.updateStatusTextView(message, getString(R.string.ble_try_too_many_times), Color.RED, -1);
			} else {
				// Control is initialized before the UI-thread work, which may call startAuthorize
				// on it.
				control.init();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (is_setting_already) {
							
							// If BLEManager already lists devices, each is connected and the UI is
							// shown at once, without waiting for a connection callback.
							if (BLEManager.listBioPass().size() > 0) {
								for (QBioPass qbiopass : BLEManager.listBioPass()) {
									BLEManager.connectDevice(getActivity(), qbiopass, new ConnectionListener() {
										@Override
										public void onError(ErrorCode errorCode, String errorMessage) {
											// An error or disconnect restarts the whole function
											// only when no device remains listed and the view
											// still exists, so a search starts again.
											if (VerifyPicLock.this.getView() != null && BLEManager.listBioPass().size() == 0) {
												startAuthorizeFunction();
											}
										}

										@Override
										public void onDisConnection() {
											if (VerifyPicLock.this.getView() != null && BLEManager.listBioPass().size() == 0) {
												startAuthorizeFunction();
											}
										}

										@Override
										public void onConnectioned(IFingerprintDevice device) {
										}

										@Override
										public void onAlreadyConnected(IFingerprintDevice device) {

										}
									});
								}
								connectflag = true;
								ReusableUtil.updateStatusTextView(message, getString(R.string.ble_move_to_correct), Color.rgb(152, 152, 152), -1);
								showUI();
							} else {
								// No known device: let control search, and results arrive in
								// onProgress.
								control.startAuthorize();
								hideUI();
							}
						} else {
							// Without saved settings the search still starts, but the finger UI
							// stays hidden behind a setup prompt.
							control.startAuthorize();
							ReusableUtil.updateStatusTextView(message, getString(R.string.ble_setting_first), Color.RED, -1);
							hideUI();
						}
					}
				});
			}
		}
	}

	@Override
    public void stopAuthorizeFunction() {
      
        control.stopAuthorize();
        // Without saved settings hideUI is not called here.
        if(is_setting_already)
        	hideUI();
    }
	@Override
    public void resetAuthorizeFunction(){
    }

	@Override
	public void onInit(final QEvent status, Object... objects) {		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(status == QEvent.Init_Fail){
					connectflag = false;
					ReusableUtil.updateStatusTextView(message, getString(R.string.ble_not_support), Color.RED, -1);
					hideUI();
				}else if(status == QEvent.Cancel){
					connectflag = false;
					ReusableUtil.updateStatusTextView(message, getString(R.string.ble_open_bt_first), Color.RED, -1);
					hideUI();
				}else if(status == QEvent.Init_NotYetFound){
					ReusableUtil.updateStatusTextView(message, getString(R.string.ble_cant_connect), Color.RED, -1);
				}
			}
		});
	}

	@Override
	public void onProgress(QEvent status, Object... objects) {

		// A search timeout starts authorizing again, so searching repeats until a device is found
		// or authorization stops.
		if(status == QEvent.onScanTimeOut){
			control.startAuthorize();
		}else{
			// Every other event is taken to carry a QBioPass as the first argument.
			QBioPass qbiopass = (QBioPass) objects[0];
			ReusableUtil.Log("Robin", "onProgress : " + qbiopass.getName());
			if(ConnectedBioPassDevices.contains(qbiopass.getAddress())) {
				BLEManager.connectDevice(getActivity(), qbiopass, new ConnectionListener() {
					@Override
					public void onError(ErrorCode errorCode, String errorMessage) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// isAdded is checked because getString throws on a fragment not
								// attached to an activity; the UI is hidden only when no other
								// device is still listed.
								if(VerifyPicLock.this.isAdded() && BLEManager.listBioPass().size() == 0) {
									connectflag = false;
									ReusableUtil.updateStatusTextView(message, getString(R.string.ble_cant_connect), Color.RED, -1);
									hideUI();
								}
							}
						});
					}

					@Override
					public void onDisConnection() {
						ReusableUtil.Log("Robin", "onDisConnection");
						if(activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(VerifyPicLock.this.isAdded() && BLEManager.listBioPass().size() == 0) {
										connectflag = false;
										ReusableUtil.updateStatusTextView(message, getString(R.string.ble_cant_connect), Color.RED, -1);
										hideUI();
									}
								}
							});
						}
					}

					@Override
					public void onConnectioned(IFingerprintDevice device) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(VerifyPicLock.this.isAdded()){
									connectflag = true;
									ReusableUtil.updateStatusTextView(message, getString(R.string.ble_move_to_correct), Color.rgb(152, 152, 152), -1);
									showUI();
								}
							}
						});
					}

					@Override
					public void onAlreadyConnected(IFingerprintDevice device) {
						ReusableUtil.Log("Robin", "onAlreadyConnected");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (VerifyPicLock.this.isAdded()) {
									connectflag = true;
									ReusableUtil.updateStatusTextView(message, getString(R.string.ble_move_to_correct), Color.rgb(152, 152, 152), -1);
									showUI();
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onFinish(QEvent result, Object... objects) {
		// nothing to do.
	}
	
	
}
