/*
 * Runs a fingerprint verification screen, turning a control object's init, progress and finish
 * events into label text, a "verifying" frame animation and a success or failure animation. The
 * control, animation helper and sound pool are created in onCreate, and onCreateView wires the
 * listener, so the control exists before any event can arrive. Each callback moves to the UI
 * thread and does nothing unless the fragment is visible and added. A success plays a sound and
 * broadcasts the account id from the finish event, while a failure plays another sound and asks
 * the control to scan again; the AuthFragment hooks start, stop and reset authorizing, and
 * lifecycle methods stop it and release the device and sound pool.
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

import com.bralaro.animation.BralaRoAnimation;
import com.bralaro.control.verify.VerifySamsungFingerprintControl;
import com.bralaro.manager.SoundPoolManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;

import utils.AuthFragment;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifySamsungFingerprint extends AuthFragment
{
    /**
     * Log tag for the init events.
     */
    private String TAG = VerifySamsungFingerprint.class.getSimpleName();
    private View rootView;
    private Activity activity;
    private TextView labelUsingFinger;
    private ImageView fingerprint;

    private ImageView anim_verifing;
    private BralaRoAnimDrawable verifingAnim;
    /**
     * True while the verifying animation runs. onProgress sets it and the animation's finish
     * callback clears it, so a burst of progress events starts the animation at most once until it
     * finishes.
     */
    private boolean isVerifing = false;
    private ImageView anim_result;

    private VerifySamsungFingerprintControl samsungFingerprintControl;
    private BralaRoAnimation mAnimation;
    private int finger_icon_width, finger_icon_height;
    /**
     * Created in onCreate and released in onDestroy, so it must not be played after onDestroy.
     */
    public SoundPoolManager soundPoolManager;

    public VerifySamsungFingerprint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stored here because the listener callbacks below call runOnUiThread on it.
        activity = getActivity();
        samsungFingerprintControl = new VerifySamsungFingerprintControl(activity);
        mAnimation = new BralaRoAnimation(activity);
        soundPoolManager = new SoundPoolManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.verify_samsung_fingerprint, container, false);

        labelUsingFinger = (TextView)rootView.findViewById(R.verify_samsung_fingerprint.label_using_finger);
        fingerprint = (ImageView)rootView.findViewById(R.verify_samsung_fingerprint.fingerprint);

        anim_verifing = (ImageView)rootView.findViewById(R.verify_samsung_fingerprint.fingerprint_verifing);
        anim_result = (ImageView)rootView.findViewById(R.verify_samsung_fingerprint.fingerprint_result);
        // The cast requires the layout to give anim_verifing an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        AnimationDrawable temp = (AnimationDrawable)anim_verifing.getDrawable();
        // Wraps the frame animation so its end can be observed. The finish callback hides the view
        // and resets the flag that onProgress checks.
        verifingAnim = new BralaRoAnimDrawable(temp) {
            @Override
            public void onAnimationFinish()
            {
                anim_verifing.setVisibility(View.INVISIBLE);
                // Drawable.setVisible(false, ...) stops an AnimationDrawable from scheduling
                // further frames.
                verifingAnim.setVisible(false, true);
                isVerifing = false;
            }
        };

        samsungFingerprintControl.setControlListener(new ControlListener() {

            @Override
            public void onInit(final QEvent Status, final Object... objects)
            {
                // Control events may arrive off the main thread, so every view update is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ReusableUtil.Log(TAG, "onInit : " + String.valueOf(Status));
                        // The guard skips updates once the fragment is hidden or detached. Without
                        // it, getString on a detached fragment throws IllegalStateException.
                        if (isVisible() && VerifySamsungFingerprint.this.isAdded())
                        {
                            labelUsingFinger.setVisibility(View.VISIBLE);
                            // Init_Fail, NoTemplate and FeatureDisabled share the no-template
                            // message. Other statuses leave the label visible but unchanged.
                            switch (Status)
                            {
                                case Init_Success:
                                    ReusableUtil.updateStatusTextView(labelUsingFinger,
                                            getString(R.string.label_login_press_finger),
                                            Color.rgb(152, 152, 152), Color.WHITE);
                                    break;
                                case Init_Fail:
                                case NoTemplate:
                                case FeatureDisabled:
                                    ReusableUtil.updateStatusTextView(labelUsingFinger,
                                            getString(R.string.no_template), Color.RED, Color.WHITE);
                                    break;
                                case InitFailLoginByAccountFirst:
                                    ReusableUtil.updateStatusTextView(labelUsingFinger,
                                            getString(R.string.please_login_by_password_first), Color.RED, Color.WHITE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onProgress(final QEvent Status, final Object... objects)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isVisible() && VerifySamsungFingerprint.this.isAdded()) {
                            labelUsingFinger.setVisibility(View.INVISIBLE);
                            // show animation
                            verifingAnim.stop();

                            // Only the first progress event after the animation last finished
                            // shows the view and starts the frames.
                            if(!isVerifing) {
                                isVerifing = true;
                                anim_verifing.setVisibility(View.VISIBLE);
                                verifingAnim.start();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFinish(final QEvent Result, final Object... objects)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        if(isVisible() && VerifySamsungFingerprint.this.isAdded()) {
                            // Every result other than Auth_Success takes the failure branch.
                            if(Result == QEvent.Auth_Success) //success
                            {
                                // The image must be set before getDrawable so that the wrapper
                                // gets the success frames rather than whatever the view held
                                // before.
                                anim_result.setImageResource(R.anim.anim_samsungfingerprint_success);
                                verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable) anim_result.getDrawable()) {
                                    @Override
                                    public void onAnimationFinish() {
                                        soundPoolManager.play(SoundPoolManager.CORRECT_SOUND, 1f, 1f, 0, 0, 1f);
                                        anim_result.setVisibility(View.INVISIBLE);
                                        fingerprint.setVisibility(View.VISIBLE);
                                        // Unqualified, this calls the anonymous drawable's own
                                        // setVisible, not a fragment method, and stops its frames.
                                        setVisible(false, true);

                                        //send broadcast to notify the verification success
                                        String accountID=(String)objects[0];
                                        Intent intent = new Intent();
                                        intent.setAction("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS");
                                        intent.putExtra("KEY_ACCOUNT_ID", accountID);
                                        // Receivers registered with BroadcastReceiveHandler get
                                        // this action with the account id in KEY_ACCOUNT_ID.
                                        BroadcastReceiveHandler.getInstance().notifyAll(intent);
                                    }
                                });
                                verifingAnim.addNextShowMsg(labelUsingFinger, getString(R.string.identified_confirmed), Color.GREEN, Color.WHITE);

                            }
                            else //failed
                            {
                                anim_result.setImageResource(R.anim.anim_samsungfingerprint_fail);
                                verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable) anim_result.getDrawable()) {
                                    @Override
                                    public void onAnimationFinish() {
                                        soundPoolManager.play(SoundPoolManager.INCORRECT_SOUND, 1f, 1f, 0, 0, 1f);
                                        anim_result.setVisibility(View.INVISIBLE);
                                        fingerprint.setVisibility(View.VISIBLE);
                                        setVisible(false, true);
                                        // Re-arms the sensor after the failure animation, so the
                                        // user can retry without restarting authorization.
                                        samsungFingerprintControl.triggerSensorToScan();
                                    }
                                });
                                verifingAnim.addNextShowMsg(labelUsingFinger, getString(R.string.identified_fail), Color.RED, 900);

                            }
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void startAuthorizeFunction()
    {
        // The control is created in onCreate, so the null check only matters if this hook runs
        // before then.
        if(samsungFingerprintControl!=null)
            samsungFingerprintControl.startAuthorize();
    }

    @Override
    public void stopAuthorizeFunction()
    {
        if (samsungFingerprintControl != null)
            samsungFingerprintControl.stopAuthorize();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops scanning whenever the fragment stops, even if the host never calls
        // stopAuthorizeFunction.
        if(samsungFingerprintControl!=null)
            samsungFingerprintControl.stopAuthorize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        soundPoolManager.release();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the device is released here; the control object is kept, and a later onCreateView
        // sets a fresh listener on it.
        if(samsungFingerprintControl!=null)
            samsungFingerprintControl.releaseDevice();
    }


    @Override
    public void resetAuthorizeFunction() {
        // Stopping first keeps further control events from changing the views while they are being
        // reset. The view fields must exist, so this needs onCreateView to have run.
        stopAuthorizeFunction();
        ReusableUtil.updateStatusTextView(labelUsingFinger, getString(R.string.swipe_your_finger),
                Color.rgb(152, 152, 152), Color.WHITE);

        fingerprint.setVisibility(View.VISIBLE);
        anim_verifing.setVisibility(View.INVISIBLE);
        verifingAnim.setVisible(false, true);
        anim_result.setVisibility(View.INVISIBLE);
        anim_verifing.setVisibility(View.INVISIBLE);
    }

}
