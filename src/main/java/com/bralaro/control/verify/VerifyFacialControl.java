/*
 * Runs face identification on a camera surface and reports through onInit, onProgress and
 * onFinish. In the normal path startAuthorize runs twice: the first call checks the engine's
 * templates, sets isInitSuccess and calls itself; the second shows the camera and starts
 * identification. On a match the identification callback broadcasts a lock-scroll intent and
 * reports success; on a timeout it reports failure and restarts. In login mode the current account
 * must have enrolled, otherwise any stored template is enough. stopAuthorize hides the camera,
 * cancels the engine and clears isInitSuccess, so the next start checks templates again.
 */
package com.bralaro.control.verify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;
import com.elrevia.software.Recognition.Face.FacialRecognitionEngine;

import java.security.KeyPair;

import utils.ControlClass;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyFacialControl extends ControlClass {

    private FacialRecognitionEngine facialRecognitionEngine;

    private Context context;

    /**
     * Uses the runtime class name, so a subclass's log lines carry the subclass name.
     */
    private String TAG = this.getClass().getSimpleName();

    private QAccountManager Account;

    private DrawableCameraSurfaceView drawableCameraSurfaceView;

    /**
     * Set by the login subclass; decides which template check startAuthorize applies.
     */
    private boolean isUsingFromLogin = false;
    /**
     * True only after the template check has passed; callbacks arriving after stopAuthorize clears
     * it are ignored.
     */
    private boolean isInitSuccess = false;

    public VerifyFacialControl(Context context, DrawableCameraSurfaceView cameraSurfaceView) {
        this.context = context;
        this.drawableCameraSurfaceView = cameraSurfaceView;

        this.facialRecognitionEngine = new FacialRecognitionEngine(context);

        this.Account = QAccountManager.getInstance(context);
    }

    protected void setUsingFromLogin(boolean isUsingFromLogin){
        this.isUsingFromLogin = isUsingFromLogin;
    }

    private void setCameraVisibility(boolean visibility){
        if(visibility){
            drawableCameraSurfaceView.setVisibility(View.VISIBLE);
        }else{
            drawableCameraSurfaceView.setVisibility(View.GONE);
        }
    }

    @Override
    public void startAuthorize() {

        boolean IsEmpty = facialRecognitionEngine.isEmpty(); // empty = no template
        ReusableUtil.Log(TAG, "isEmpty = " + IsEmpty);

        String cm = Account.getLoginAccountId();

        boolean hasEnrolled = facialRecognitionEngine.hasEnrolled(cm); // check if already enrolled
        ReusableUtil.Log(TAG, "hasEnrolled = " + hasEnrolled);

        // Second stage: this branch runs only once the template check below has passed in an
        // earlier call.
        if(isInitSuccess){
            setCameraVisibility(true);
            facialRecognitionEngine.identify(1, drawableCameraSurfaceView, 6L, new FacialRecognitionEngine.IdentificationEventCallback() { // pass DrawableCameraSurfaceView as FacialRecognitionEngine' target surface.

                @Override
                public void onEvent(Reason reason, String accountID, KeyPair keyPair, Rect eyeLeft,
                                    float eyeDistance, Bitmap faceImage) {

                    ReusableUtil.Log(TAG, "reason = " + reason);

                    // Re-checked inside the callback because stopAuthorize can clear the flag
                    // while identification is still running.
                    if(isInitSuccess){
                        if (reason == Reason.EyeCoordinate) {

                            // update UI here for eye coordinates
                            onProgress(QEvent.EyeCoordinate, accountID, keyPair, eyeLeft, eyeDistance, faceImage);

                        } else if (reason == Reason.Identified) {
                            // update UI here for identified face data
                            ReusableUtil.Log(TAG, "send notifyAll");

                            // The intent carries the facial auth type and the account ID the
                            // engine matched, not the login account read above.
                            Intent intent = new Intent();
                            intent.setAction("ACTION_LOCK_SCROLL");
                            intent.putExtra(QConfig.AuthType.Type, QConfig.AuthType.Facial);
                            intent.putExtra("KEY_ACCOUNT_ID", accountID);
                            BroadcastReceiveHandler.getInstance().notifyAll(intent);

                            onFinish(QEvent.Auth_Success, accountID, keyPair, eyeLeft, eyeDistance, faceImage);
                        } else if (reason == Reason.Timeout) {
                            // error - timeout
                            onFinish(QEvent.Auth_Fail, accountID, keyPair, eyeLeft, eyeDistance, faceImage);

                            // isInitSuccess is still true, so this restarts identification
                            // directly; the timeout loop ends only through stopAuthorize.
                            startAuthorize();
                        }
                    }

                }

            });
        }else{
            // Example: login mode with no enrolment for the current account, or normal mode with
            // an empty engine, falls to Facial_No_Template and hides the camera; in login mode,
            // templates stored only for other accounts also fail here.
            if(isUsingFromLogin && hasEnrolled){
                onInit(QEvent.Init_Success);
                // The flag is set before the recursive call so that call takes the identify branch
                // instead of repeating the check.
                isInitSuccess = true;

                startAuthorize();
            }else if(!isUsingFromLogin && !IsEmpty){
                onInit(QEvent.Init_Success);
                isInitSuccess = true;

                startAuthorize();
            }else{
                onInit(QEvent.Facial_No_Template);

                setCameraVisibility(false);
            }
        }
    }

    @Override
    public void stopAuthorize() {
        setCameraVisibility(false);
        if (facialRecognitionEngine != null) {
            facialRecognitionEngine.cancel();
        }
        isInitSuccess = false;

        onFinish(QEvent.Cancel);
    }

    /**
     * Holds the reason, account ID and key pair of one identification event.
     */
    private class CEvent {
        public FacialRecognitionEngine.IdentificationEventCallback.Reason reason = null;
        public String accountID = null;
        public KeyPair keyPair = null;
    }
}
