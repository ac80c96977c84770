/*
 * Identifies a speaker with VoiceRecognitionEngine. startAuthorize first checks enrolment through
 * GetInitStatus, then starts identification with the timeout field. The result callback maps each
 * Reason to a finish event; Identification also broadcasts ACTION_LOCK_SCROLL with the account id
 * and reports the key pair. isStop suppresses results after stopAuthorize, and isIdentifing blocks
 * a second start while one is in progress.
 */
package com.bralaro.control.verify;

import android.content.Context;
import android.content.Intent;

import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.elrevia.software.Recognition.Voice.VoiceRecognitionEngine;

import java.security.KeyPair;

import utils.ControlClass;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyVoiceControl extends ControlClass {
	protected Context context;
	
	private static String TAG = VerifyVoiceControl.class.getCanonicalName();
	protected QAccountManager qmLoginAccount;
	protected VoiceRecognitionEngine voiceRecognitionEngine;
	/**
	 * True after stopAuthorize; startAuthorize resets it only when the enrolment check passes.
	 */
	protected boolean isStop = false;
	/**
	 * Chooses which enrolment check GetInitStatus uses.
	 */
	private boolean isLogin;
	/**
	 * Passed to identify as is; the engine defines its unit.
	 */
	protected long timeout = 4;
	private boolean isIdentifing = false;
	
	public VerifyVoiceControl(Context context, boolean isLogin){
		this.context = context;
		voiceRecognitionEngine = new VoiceRecognitionEngine(context);
		qmLoginAccount = QAccountManager.getInstance(context);
		this.isLogin = isLogin;
	}

    @Override
    public void startAuthorize() {
		// Ignored while an identification is in progress.
		if(!isIdentifing){
			if(GetInitStatus()){
				isStop = false;
				verify_function();
			}
		}
    }

    @Override
    public synchronized void stopAuthorize() {
    	ReusableUtil.Log(TAG, "stopAuthorize st");
    	isIdentifing = false;
    	// The engine is cancelled once per start; a second stop only clears isIdentifing.
    	if(!isStop){
			if(voiceRecognitionEngine != null){
				voiceRecognitionEngine.cancel();
			}
			ReusableUtil.Log(TAG, "stopAuthorize end");
			isStop = true;
		}
    }
    
    private void verify_function(){
		ReusableUtil.Log(TAG, "verify_function");
		// Success is reported before the engine is asked to identify.
		onInit(QEvent.Init_Success);
		voiceRecognitionEngine.identify(timeout, new VoiceRecognitionEngine.IdentificationEventCallback(){

			@Override
			public void onEvent(Reason reason, String accountId, KeyPair keys) {
				ReusableUtil.Log(TAG, "reason = " + reason);
				if(!isStop){
					// A reason not listed in the switch sends no event, but it still clears
					// isIdentifing below.
					switch (reason) {
					case Timeout:
						onFinish(QEvent.Timeout_Fail, reason);
						break;
					case AudioTooShort:
						onFinish(QEvent.AudioTooShort, reason);
						break;
					case Identification:
					    ReusableUtil.Log(TAG, "send notifyAll");
				        Intent in = new Intent();
				        in.setAction("ACTION_LOCK_SCROLL");
				        in.putExtra(QConfig.AuthType.Type, QConfig.AuthType.Voice);
				        in.putExtra("KEY_ACCOUNT_ID", accountId);
				        BroadcastReceiveHandler.getInstance().notifyAll(in);
				        
						onFinish(QEvent.Auth_Success, accountId, keys);					    						
						break;
					case AudioIdExist :
					case IdentifyNotFound :
					case AudioNotDetect :
					case UnknownError :
						onFinish(QEvent.Auth_Fail, reason);
                        isIdentifing = false;
						break;
					}
					// Cleared for every result handled while not stopped, so the next start is
					// accepted.
					isIdentifing = false;
				}
			}

			@Override
			public void onCurrentVolume(Reason reason, double volumeState) {
				// Volume updates are forwarded even after a stop.
				onProgress(QEvent.onCurrentVolume, volumeState);
			}
			
		});
		// Set after identify returns; from here startAuthorize refuses to start again.
		isIdentifing = true;
	}

	public boolean GetInitStatus(){
		boolean bRtn = false;
		String accountId = qmLoginAccount.getLoginAccountId();
		ReusableUtil.Log(TAG, "accountId = " + accountId);
		ReusableUtil.Log(TAG, "isLogin = " + isLogin);
		ReusableUtil.Log(TAG, "voiceRecognitionEngine.isEmpty() = " + voiceRecognitionEngine.isEmpty());
		// In login mode the engine only has to hold some voice data; otherwise the logged-in
		// account must be enrolled and the engine must not be empty.
		if(isLogin){
			if (voiceRecognitionEngine.isEmpty())
				onInit(QEvent.Init_Fail, QEvent.isEmpty);
			else
				if (voiceRecognitionEngine.isEmpty())
					onInit(QEvent.Init_Fail, QEvent.isEmpty);
				else
					bRtn = true;
		}else{
			if (!voiceRecognitionEngine.hasEnrolled(accountId))
				onInit(QEvent.Init_Fail, QEvent.isEmpty);
			else
				if (voiceRecognitionEngine.isEmpty())
					onInit(QEvent.Init_Fail, QEvent.isEmpty);
				else
					bRtn = true;
		}
		
		return bRtn;
	}
	
    /**
     * Stores the email and mobile of the logged-in account together with the password of the given
     * accountId in LocalLoginManager; the last field is set to null.
     */
    public void updateAccountInfo(String accountId){
    	String email = qmLoginAccount.getEmail();
    	String mobile = qmLoginAccount.getMobile();
		PasswordManager passwordManager = PasswordManager.findPasswordManager(context, accountId);
		String password = passwordManager.getPassword();
		LocalLoginManager.getInstance(context).setLocalData(accountId, password, mobile, email, null);
    }
}
