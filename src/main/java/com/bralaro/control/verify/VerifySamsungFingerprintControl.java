/*
 * Runs Samsung fingerprint identification on a worker thread that starts in the constructor and
 * waits on a ConditionVariable. startAuthorize and triggerSensorToScan set isRunning and open the
 * locker. The worker then wakes, waits 300 ms, cancels any earlier identify call, checks readiness
 * and starts a new one. Listener callbacks are ignored unless isRunning is set. A success
 * broadcasts ACTION_LOCK_SCROLL with the account id, an authentication or quality failure reports
 * Auth_Fail, and any other status queues a new attempt. releaseDevice sets released and wakes the
 * worker so it leaves its loop.
 */
package com.bralaro.control.verify;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;

import com.bralaro.manager.LocalLoginManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.elrevia.hardware.samsung.SamsungFingerprintManager.FingerprintIdentifyListener;
import com.elrevia.hardware.samsung.SamsungFingerprintManager.IdentifyStatus;
import com.elrevia.hardware.samsung.SamsungFingerprintManager.InitStatus;

import utils.ControlClass;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifySamsungFingerprintControl extends ControlClass {
	private Context context;
    private String TAG = this.getClass().getSimpleName();
    private SamsungFingerprintManager SFingerprintManager;
    /**
     * Each open lets the waiting worker through once, and the worker closes it again right away,
     * so one open gives one identify attempt.
     */
    private ConditionVariable locker = new ConditionVariable();
    /**
     * Default account id from LocalLoginManager, read once; it gates readiness and is reported on
     * success.
     */
    protected String AccountID;
    /**
     * Volatile because callers, the worker thread and listener callbacks all read and write it.
     */
    private volatile boolean isRunning = false;
    private volatile boolean released = false;

	public VerifySamsungFingerprintControl(Context context) {
		this.context = context;
		SFingerprintManager = SamsungFingerprintManager.getInstance(context);
		LocalLoginManager localLoginManager = LocalLoginManager.getInstance(context);
		AccountID = localLoginManager.getDefaultAccountID();
		// Field initializers run before the constructor body, so the thread already exists here.
		thread.start();
	}

	// Waits until the locker is opened, then runs one identification attempt
	private Thread thread = new Thread(new Runnable(){
        @Override
        public void run() {
            // flag is never cleared; the worker keeps waiting on locker until the control is
            // released.
            boolean flag = true;
            while (flag){
                ReusableUtil.Log(TAG, "block before");
                locker.block();
                // Closes the locker again so the next loop waits for a fresh open.
                locker.close();
                ReusableUtil.Log(TAG, "block after");
                try {
                	Thread.sleep(300);
                	// Checked after the delay, so a release during the 300 ms stops the loop
                	// before any identify call.
                	if (released) break;
					doIdentify();
				} catch (Exception e) {
					ReusableUtil.Log(TAG, e);
				}
            }
        }
    });
	
	private void doIdentify(){
		try {
			// Cancels any identification still running before a new one starts.
			SFingerprintManager.cancelIdentify();
			// When not ready, isPreparedToUse has already reported why, and isRunning stays true,
			// so further start or trigger calls do nothing until stopAuthorize.
			if (isPreparedToUse()) {
				SFingerprintManager.startIdentify(listener);
			}
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
			// Clears the flag first so the guard in triggerSensorToScan lets the retry through.
			isRunning = false;
			triggerSensorToScan();
		}
	}
    
    public void triggerSensorToScan(){
		// Calls made while an attempt is running or pending are ignored.
		if(!isRunning){
    		isRunning = true;
    		locker.open();
    	}
    }
    
    private FingerprintIdentifyListener listener = new FingerprintIdentifyListener() {

        public void onStarted() {
        	// Once stopAuthorize has cleared isRunning, late callbacks are dropped.
        	if (isRunning) {
        		ReusableUtil.Log(TAG, "onStarted");
        		onProgress(QEvent.onProcessing);
        	}
        }

        public void onReady() {
        	if (isRunning) {
        		ReusableUtil.Log(TAG, "onReady");
        		onInit(QEvent.Init_Success);
        	}
        }

        public void onFinished(
                        IdentifyStatus status, String additionalInfo) {
        	if (isRunning) {
        		ReusableUtil.Log(TAG, "onFinished : " + status);
        		// Both plain and password authentication count as success.
        		if ((status == IdentifyStatus.AUTHENTIFICATION_SUCCESS) || (status == IdentifyStatus.AUTHENTIFICATION_PASSWORD_SUCCESS)) {
    
        			ReusableUtil.Log(TAG, "send notifyAll");

        			Intent in = new Intent();
                    in.setAction("ACTION_LOCK_SCROLL");
                    in.putExtra(QConfig.AuthType.Type, QConfig.AuthType.SamsungFingerprint);
                    in.putExtra("KEY_ACCOUNT_ID", AccountID);
                    BroadcastReceiveHandler.getInstance().notifyAll(in);
                    
                    // isRunning stays true after a success, so new starts are ignored until
                    // stopAuthorize.
                    onFinish(QEvent.Auth_Success, AccountID);
                    
        		} else if ((status == IdentifyStatus.AUTHENTIFICATION_FAILED
        				|| status == IdentifyStatus.QUALITY_FAILED)) {
                 	// No automatic retry on failure; clearing the flag lets the caller start
                 	// again.
                 	isRunning = false;
                	onFinish(QEvent.Auth_Fail);
                } else {
                	// Any other status clears the flag and queues another attempt through the
                	// worker.
                	isRunning = false;
                	triggerSensorToScan();
                }
        	}
        }
    };
    
    
	protected boolean checkAccount(){
		// Null or empty counts as no account.
		return !(AccountID == null || AccountID.isEmpty());
	}

	public boolean isPreparedToUse() {
		boolean res = false;
		
        SFingerprintManager = SamsungFingerprintManager.getInstance(context);
        
        InitStatus initStatus = SFingerprintManager.initialize();
		// Checks run in order and only the first failure is reported: with the feature disabled
		// and no finger registered, only FeatureDisabled is sent.
		if (initStatus != InitStatus.SUCCESS) {
			onInit(QEvent.Init_Fail);
		} else if (!SFingerprintManager.isFeatureEnabled()) {
			onInit(QEvent.FeatureDisabled);
		} else if (!SFingerprintManager.hasRegisteredFinger()) {
			onInit(QEvent.NoTemplate);
		} else if (!checkAccount()) {
			onInit(QEvent.InitFailLoginByAccountFirst);
        } else {
        	// onReady may report Init_Success a second time later.
        	onInit(QEvent.Init_Success);
        	res = true;
        }
        
		return res;
	}

	@Override
	public void startAuthorize() {
		if (!isRunning) {
			isRunning = true;
			locker.open();
		}
	}

	@Override
	public void stopAuthorize() {
		// Closing first discards an open that the worker has not yet consumed.
		locker.close();
		isRunning = false;

		if (SFingerprintManager != null) {
			// The device is released but the worker keeps waiting, so the control can be started
			// again.
			SFingerprintManager.releaseDevice();
		}
	}
	
	public void releaseDevice() {
		if (SFingerprintManager != null) {
			SFingerprintManager.releaseDevice();
		}
		released = true;
		// Opening the locker wakes the worker so it sees released and exits.
		locker.open();
		thread = null;
	}
	
}
