/*
 * Voice enrollment built on the voice verification control: startAuthorize clears isStop and calls
 * enrol on the inherited voiceRecognitionEngine with the inherited timeout, the login account id
 * and a key pair from QKeyManager. Engine outcomes end in onFinish and live volume readings go to
 * onProgress; stopAuthorize is the superclass's.
 */
package com.bralaro.control.enrol;

import android.content.Context;

import com.bralaro.control.verify.VerifyVoiceControl;
import com.bralaro.manager.QKeyManager;
import com.elrevia.software.Recognition.Voice.VoiceRecognitionEngine;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import utils.QEvent;
import utils.ReusableUtil;

public class EnrolVoiceControl extends VerifyVoiceControl {
    private String account_id;
    private KeyPair keyPair;
    private PublicKey pubKey;
    private PrivateKey priKey;

    public EnrolVoiceControl(Context context) {
        // The false argument goes to VerifyVoiceControl; the account id is read once, below, from
        // the inherited qmLoginAccount.
        super(context, false);
        pubKey = QKeyManager.getInstance(context).getPublicKey();
        priKey = QKeyManager.getInstance(context).getPrivateKey();
        keyPair = new KeyPair(pubKey, priKey);
        account_id = qmLoginAccount.getLoginAccountId();
    }

    private void enrol_function(){
        ReusableUtil.Log("","enrol_function");
        voiceRecognitionEngine.enrol(timeout,account_id,keyPair,new VoiceRecognitionEngine.EnrollmentEventCallback() {
            QEvent failreason;
            @Override
            public void onEvent(Reason reason) {
                switch (reason){
                    case Timeout:
                        onFinish(QEvent.Timeout_Fail,reason);
                        break;
                    // UnknownError, AudioIdExist, AudioNotDetect and AudioTooShort all finish as
                    // QEvent.AudioTooShort, with the engine's reason attached so callers can tell
                    // them apart.
                    case UnknownError:
                    case AudioIdExist:
                    case AudioNotDetect:
                    case AudioTooShort:
                        onFinish(QEvent.AudioTooShort,reason);
                        break;
                    case Enrollment:
                        // Success reports the account id and key pair used for the enrolment.
                        onFinish(QEvent.EnrollSuccess,account_id, keyPair);
                        break;
                }
            }

            @Override
            public void onCurrentVolume(Reason reason,double volume) {
                onProgress(QEvent.onCurrentVolume,volume);
            }
        });
    }

    @Override
    public void startAuthorize() {
        ReusableUtil.Log("","startAuthorize");
        isStop = false;
        enrol_function();
    }

    @Override
    public void stopAuthorize() {
        ReusableUtil.Log("", "stopAuthorize");
        super.stopAuthorize();
    }
}
