/*
 * Runs the fingerprint verification screen. The fragment drives a VerifyBralaRoFingerprintControl
 * and turns its progress and result events into text, sound and chained animations. It reports the
 * outcome through BroadcastReceiveHandler and also sets the activity result. The control is built
 * in onCreate and rebuilt lazily in startAuthorizeFunction after a screen-off clears it;
 * startAuthorizeFunction also registers this fragment as an Observer so update() can react to USB,
 * permission, home-key and screen-off broadcasts, and stopAuthorizeFunction undoes both. The
 * hasNotify flag lets at most one success or fail broadcast go out until onCreateView, onResume, a
 * granted permission or resetAuthorizeFunction clears it.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.animation.BralaRoAnimation;
import com.bralaro.control.verify.VerifyBralaRoFingerprintControl;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.SoundPoolManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.elrevia.hardware.DeviceType;
import com.elrevia.software.patterns.Observer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.AuthFragment;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

/**
 * 指紋辨識頁面
 * */
public class VerifyBralaRoFingerprint extends AuthFragment implements Observer {

    /**
     * Device-check mode passed to ReusableUtil.GetDeviceStatusMsg; it starts as ALL and is read on
     * every status check, so a change through setCheckDeviceType takes effect at the next check.
     */
    private int checkDeviceType = QConfig.CheckDeviceType.ALL;
    public static final String FRAGMENT_TAG = VerifyBralaRoFingerprint.class.getSimpleName();
    private View rootView;
    private TextView labelUsingFinger; // 文字提示
    private ImageView fingerprint, anim_verifing, anim_result_fail, anim_result_success;
    private VerifyBralaRoFingerprintControl control;
    private BralaRoAnimDrawable resultAnim, verifingAnim;
    private Handler closeActivityHandler = new Handler();
    private static ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Set once a success or fail result has been broadcast; while it is true, further notify calls
     * return without sending, so the host gets one outcome per attempt.
     */
    private boolean hasNotify = false;

    private String _SDKAccountId;
    private BralaRoAnimation bralaRoAnimation;
    /**
     * Stream id returned when the finger-on swipe sound starts, kept so an IO error can stop that
     * same sound.
     */
    private int playingId;
    
    public SoundPoolManager soundPoolManager;

    public VerifyBralaRoFingerprint(Context applicationContext) {
    }

    // no argument required by the system.
    public VerifyBralaRoFingerprint() {
        super();
        ReusableUtil.Log(FRAGMENT_TAG, FRAGMENT_TAG);

    }

    /* handle Sensor Authentication Controller 01 */
    private Handler handler = new Handler();
    /**
     * Receives events from the control set up in onCreate or startAuthorizeFunction; view changes
     * in the result branches are posted through runOnUiThread.
     */
    private ControlListener controlListener = new ControlListener() {
        @Override
        public void onInit(QEvent Status, Object... objects) {

        }

        @Override
        public void onProgress(QEvent reason, Object... objects) {
            if (reason == QEvent.onStartAuthorizing) {

            }
            else if (reason == QEvent.onFingerOn) {
            	// Finger placed: show the grey verifying prompt and start a new verifying
            	// animation; the BralaRoAnimDrawable created here is the one that later result
            	// animations are chained onto.
            	getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						
						// 文字提示
						ReusableUtil.updateStatusTextView(labelUsingFinger, 
								 getString( R.string.verifying ), // message
								 Color.rgb( 0x98, 0x98, 0x98 ), // text color: grey
								 Color.WHITE); // background color: white
						anim_verifing.setVisibility( View.VISIBLE );

						AnimationDrawable temp = (AnimationDrawable) anim_verifing.getDrawable();
		                verifingAnim = new BralaRoAnimDrawable(temp) {
		                    @Override
		                    public void onAnimationFinish() {
		                        anim_verifing.setVisibility(View.INVISIBLE);
		                        verifingAnim.setVisible(false, true);
		                    }
		                };
		                verifingAnim.start();
					}
            	});

                // Sound effects for putting a finger
                playingId = soundPoolManager.play(SoundPoolManager.SWIPE_SOUND, 1, 1, 0, 0, 1f);
                
            	// No branch in this fragment's update() matches this action, so here it only
            	// reaches other registered observers.
            	BroadcastReceiveHandler.getInstance().notifyAll( new Intent("ACTION_FINGER_ON") );
            	
            } else if (reason == QEvent.onFingerOff) {
              // 文字提示
				labelUsingFinger.setVisibility(View.VISIBLE);	

            } else if (reason == QEvent.onIOError) {
                // Stops the swipe sound started at finger-on, using the stream id saved in
                // playingId.
                soundPoolManager.stop(playingId);
            }
        }

        @Override
        public void onFinish(QEvent Status, Object... objects) {
            // Rejected finger: the fail animation is queued after the verifying animation, so
            // verifingAnim must already exist from an earlier onFingerOn event.
            if (Status == QEvent.onForbid) {

                soundPoolManager.play(SoundPoolManager.INCORRECT_SOUND, 1, 1, 0, 0, 1f);
                
                getActivity().runOnUiThread
                (
                		new Runnable()
                		{
                			@Override
                			public void run()
                			{
                				anim_result_fail.setVisibility(View.VISIBLE);
                                // 文字提示
                                ReusableUtil.updateStatusTextView(labelUsingFinger,
                                        getString(R.string.identified_fail), // message
                                        Color.RED, // text color: red
                                        Color.WHITE); // background color: white

                                verifingAnim
                                        .addNextAnimation(
                                                anim_result_fail,
                                                new BralaRoAnimDrawable((AnimationDrawable) anim_result_fail
                                                        .getDrawable()) {
                                                    // When the fail animation ends, the idle fingerprint
                                                    // icon returns and the sensor is triggered to scan
                                                    // again, so a rejection leads to a retry rather than
                                                    // a broadcast.
                                                    @Override
                                                    public void onAnimationFinish() {
                                                        anim_result_fail.setVisibility(View.INVISIBLE);
                                                        fingerprint.setVisibility(View.VISIBLE);
                                                        setVisible(false, true);

                                                        // Continue finger on screen
                                                        control.triggerSensorToScan();
                                                    }
                                                });

                			}
                		}
                );
            } else if (Status == QEvent.onGrant) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	anim_result_success.setVisibility(View.VISIBLE);
                    	
                    	
                    	
                        // A granted match clears the stored error count for the account before the
                        // success result is shown.
                        PasswordManager.findPasswordManager(getActivity(), _SDKAccountId).resetErrorTimes();
                        
                        
                        // Sound effects for identified.
                        soundPoolManager.play(SoundPoolManager.CORRECT_SOUND, 1, 1, 0, 0, 1f);

                        // 文字提示
                        ReusableUtil.updateStatusTextView(labelUsingFinger,
                                getString(R.string.identified_confirmed), // message
                                Color.GREEN, // text color: green
                                Color.WHITE); // background color: white
                        
                        // The success broadcast waits until the success animation, queued after
                        // the verifying one, has finished.
                        verifingAnim.addNextAnimation(anim_result_success, new BralaRoAnimDrawable((AnimationDrawable) anim_result_success.getDrawable()) {
                            @Override
                            public void onAnimationFinish() {
                                fingerprint.setVisibility(View.VISIBLE);
                                
                                setVisible(false, true);

                                // check device for getting account ID.
                                QDeviceManager qDeviceMgt = QDeviceManager.getInstance(getActivity());
                                
                                // Q360 devices deliver the matched account ID as the seventh
                                // callback argument and get the account-carrying success
                                // broadcast; other device types get the plain one.
                                if (qDeviceMgt.getDeviceType() == DeviceType.Q360) {
                                    String AccountID = (String) objects[6];
                                    notifySuccess(AccountID); // with accountID argument.
                                    
                                } else {
                                	notifySuccess(); // without accountID argument.
                                }
                            }
                        });
                    }

                });
            }
        }
    };

    /**
     * Broadcasts ACTION_FINGER_VERIFY_FAIL once and sets RESULT_CANCELED; because onDestroyView
     * calls it, leaving the view before any result reports failure, while a success already sent
     * turns this into a no-op.
     */
    private void notifyFail() 
    {
    	ReusableUtil.Log(FRAGMENT_TAG,"notifyFail");
    	if(hasNotify==false){
    		hasNotify = true;
    	}else{
    		return;
    	}

    	//indicate that these owners are keen to listen. (notify the observers)
    	Intent notifyActivity = new Intent();
		notifyActivity.setAction("ACTION_FINGER_VERIFY_FAIL");
		BroadcastReceiveHandler.getInstance().notifyAll( notifyActivity  );
		
		//Set the result coming back to the previous one.
		getActivity().setResult( Activity.RESULT_CANCELED );
    }
    
    /**
     * Sends ACTION_FINGER_VERIFY_SUCCESS and RESULT_OK only when nothing was sent yet and the
     * fragment is visible; if it is hidden, the call does nothing and hasNotify stays false, so a
     * later onDestroyView still reports failure.
     */
    private void notifySuccess() 
    {
    	boolean isVisible = isVisible() ;
    	boolean isonResume = isResumed() ;

		ReusableUtil.Log(FRAGMENT_TAG, "isResumed() = " + isonResume ); 
		ReusableUtil.Log(FRAGMENT_TAG, "isVisible() = " + isVisible ); 
		
    	if((hasNotify == false) && isVisible == true ){
    		hasNotify = true;
    	}else{
    		return;
    	}
    		
    	ReusableUtil.Log(FRAGMENT_TAG,"notifySuccess");
    	
    	//indicate that these owners are keen to listen. (notify the observers)
    	Intent notifyActivity = new Intent();
		notifyActivity.setAction("ACTION_FINGER_VERIFY_SUCCESS");
		BroadcastReceiveHandler.getInstance().notifyAll( notifyActivity  );
		
		//Set the result coming back to the previous one.
		getActivity().setResult( Activity.RESULT_OK );
    }
    
    /**
     * Uses the same gate as notifySuccess(), but the broadcast has its own action and carries the
     * account ID under KEY_ACCOUNT_ID.
     */
    private void notifySuccess(String AccountID) 
    {
    	
    	boolean isVisible = isVisible() ;
    	boolean isonResume = isResumed() ;

		ReusableUtil.Log(FRAGMENT_TAG, "isResumed() = " + isonResume ); 
		ReusableUtil.Log(FRAGMENT_TAG, "isVisible() = " + isVisible ); 
		
    	if(hasNotify == false && isVisible == true){
    		hasNotify = true;
    	}else{
    		return;
    	}
    		
    	ReusableUtil.Log(FRAGMENT_TAG,"notifySuccess");
    	
    	//indicate that these owners are keen to listen. (notify the observers)
    	Intent notifyActivity = new Intent();
		notifyActivity.setAction("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS");	
		notifyActivity.putExtra("KEY_ACCOUNT_ID",AccountID);
		BroadcastReceiveHandler.getInstance().notifyAll( notifyActivity  );
		
		//Set the result coming back to the previous one.
		getActivity().setResult( Activity.RESULT_OK );
    }
    
    /* handle Sensor Authentication Controller 02 */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
    	
        ReusableUtil.Log( FRAGMENT_TAG , "onCreate");
        super.onCreate( savedInstanceState );
        
        // The sound manager, animation helper and control are created per fragment instance; the
        // sound pool is released in onDestroy.
        soundPoolManager = new SoundPoolManager(getActivity());
        
        bralaRoAnimation = new BralaRoAnimation( getActivity() );
        
        // This control is replaced only after a screen-off sets it to null, in which case
        // startAuthorizeFunction builds a new one with the same listener.
        control = new VerifyBralaRoFingerprintControl( getActivity() );
        control.setControlListener( controlListener );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )    
    {
        rootView = inflater.inflate( R.layout.verify_bralaro_fingerprint, container, false);
        ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");

        // reset hasNotify value.
        hasNotify = false;

        labelUsingFinger = (TextView) rootView.findViewById( R.verify_bralaro_fingerprint.label_using_finger );
        fingerprint = (ImageView) rootView.findViewById( R.verify_bralaro_fingerprint.fingerprint );
        anim_verifing = (ImageView) rootView.findViewById( R.verify_bralaro_fingerprint.fingerprint_verifing );
        anim_result_fail = (ImageView) rootView.findViewById( R.verify_bralaro_fingerprint.fingerprint_result_fail );
        anim_result_success = (ImageView) rootView.findViewById( R.verify_bralaro_fingerprint.fingerprint_result_success );

        return rootView; 
    }

    @Override
    public void onDestroyView() 
    {
        super.onDestroyView();
        ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView");
        // Reports failure when the view goes away; the hasNotify gate turns this into nothing if a
        // result was already broadcast.
        notifyFail();
    }

    @Override
	public void onPause()
	{
        ReusableUtil.Log(FRAGMENT_TAG, "onPause");
		super.onPause();
		// control is cleared when the screen turns off
		if(control!=null){
            // onPause only stops scanning and leaves the observer registered; unregistering
            // happens in onStop through stopAuthorizeFunction.
            control.stopAuthorize();
		}
	}
    
	@Override
	public void onResume()
	{
        ReusableUtil.Log(FRAGMENT_TAG, "onResume");
		super.onResume();
        //reset hasNotify value.
        hasNotify = false;
        // Refreshes the prompt or error text on return; scanning itself is started by
        // startAuthorizeFunction, not here.
        updateErrorMessage();
	}
	
	@Override
	public void onStop() 
	{
        ReusableUtil.Log(FRAGMENT_TAG, "onStop");
		super.onStop();

		stopAuthorizeFunction();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
        // Sound is released on destroy, after authorization has been stopped and the observer
        // unregistered.
        soundPoolManager.release();
	}

    protected void setCheckDeviceType(int checkDeviceType) {
        this.checkDeviceType = checkDeviceType;
    }

    /**
     * Returns true only when the device status message is empty, after showing the grey swipe
     * prompt. A non-empty message is shown in red and false is returned, as it is when no
     * QDeviceManager instance is available. Callers use the result as the gate for startAuthorize.
     */
    private boolean updateErrorMessage() {
        QDeviceManager qDeviceMgt = QDeviceManager.getInstance(getActivity());
        if (qDeviceMgt != null) {
            String errorMessage = ReusableUtil.GetDeviceStatusMsg(getActivity(), checkDeviceType, null);
        	if (errorMessage.isEmpty()){
        		ReusableUtil.updateStatusTextView(labelUsingFinger,
        				      getString(R.string.swipe_your_finger), // message
							  Color.rgb( 0x98, 0x98, 0x98 ),  // text color: grey
							  Color.WHITE); // background color: white
        		return true;
        	}else{
				 ReusableUtil.updateStatusTextView(labelUsingFinger,
						 errorMessage,   // message
						 Color.RED,      // text color: red
						 Color.WHITE);   // background color: white
        	}
        }
        return false;
    }

    @Override
    public void update(Object observed) 
    {
    	// Observed objects are cast to Intent, and the action string picks the branch; unmatched
    	// actions are only logged.
    	Intent event = (Intent) observed;
    	String action = event.getAction();
    	ReusableUtil.Log(FRAGMENT_TAG, "action = " + action);
    	
    	if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
    		String reason = event.getStringExtra( "reason" );
    		// Only a home-key press closes the activity; other dialog-close reasons are ignored.
    		if ("homekey".equals(reason)) {
    			getActivity().finish();
    		}
    	} else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
    		// Detached reader: scanning stops and the error text from the status check replaces
    		// the prompt.
    		control.stopAuthorize();
    		updateErrorMessage();
    	} else if (action.equals("ACTION_GOT_PERMISSION")) {
    		String errorMessage = ReusableUtil.GetDeviceStatusMsg(getActivity(), checkDeviceType, null);
    		// The status is checked here and again in updateErrorMessage; only when it is clean is
    		// hasNotify cleared and scanning restarted, so the new attempt can broadcast its
    		// result.
    		if (errorMessage.isEmpty()) {
    			hasNotify = false;
    			if (updateErrorMessage()) {
                    control.startAuthorize();
    			}
    		}
    	} else if (action.equals("ACTION_REJECT_PERMISSION")) {
    		updateErrorMessage();
    	} else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
        	// A reattached device restarts scanning only if its status check comes back clean.
        	if (updateErrorMessage()) {
                control.startAuthorize();
        	}
        } else if (action.equals("ACTION_FINGER_AUTH_INIT_FINISH")) {
        	// nothing to do
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
        	// Screen-off ends the attempt: authorization stops, and this fragment stops observing
        	// until startAuthorizeFunction registers it again.
        	stopAuthorizeFunction();
        	// After screen off the control is null, so stop and onPause skip it. A new
        	// control is made in onCreate or startAuthorizeFunction.
        	control = null;
        }	
    }

	@Override
	public void startAuthorizeFunction() {
        // Recreates the control after a screen-off has set it to null, attaching the same listener
        // again.
        if (control == null) {
            control = new VerifyBralaRoFingerprintControl( getActivity() );
            control.setControlListener( controlListener );
        }
        if (control != null) {
            // Registering here and unregistering in stopAuthorizeFunction limits update() events
            // to the time that authorization is running.
            BroadcastReceiveHandler.getInstance().register(this);
        }

		// Scanning starts only when updateErrorMessage found no device error; otherwise the error
		// text stays on screen and a later USB-attach or permission broadcast can start it.
		if(updateErrorMessage() && control != null){
			control.startAuthorize();
		}
	}

	@Override
	public void stopAuthorizeFunction() {
		// When control is null, the observer is not unregistered either, which is why the
		// screen-off branch calls this while control is still set.
		if(control!=null){
        	BroadcastReceiveHandler.getInstance().unregister(this);
            control.stopAuthorize();
		}
	}

	@Override
	public void resetAuthorizeFunction() {
		// reset all UI elements
		ReusableUtil.updateStatusTextView(labelUsingFinger,
				getString(R.string.swipe_your_finger), // message
				Color.rgb( 0x98, 0x98, 0x98 ), // text color: grey
				Color.WHITE); // background color: white
		fingerprint.setVisibility( View.VISIBLE );
		
		anim_verifing.setVisibility( View.INVISIBLE );
		// verifingAnim is created on the first finger-on, so it may still be null here.
		if (verifingAnim != null) {
			verifingAnim.setVisible(false, true);
		}
		anim_result_fail.setVisibility( View.INVISIBLE );
		anim_verifing.setVisibility( View.INVISIBLE );
		anim_result_success.setVisibility( View.INVISIBLE );
		
		// Clearing hasNotify lets the next result be broadcast after the screen has been reset.
		hasNotify = false;
	}
}
