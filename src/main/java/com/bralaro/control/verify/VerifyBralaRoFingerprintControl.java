/*
 * Turns the fingerprint device's event callbacks into ControlClass progress and finish events.
 * startAuthorize hands the shared listener to QDeviceManager, and stopAuthorize releases the
 * device. The NotRelease flag decides whether each incoming event is passed on, so events that
 * arrive after a stop are dropped. Only onForbid and onGrant are reported as final results; every
 * other callback becomes a progress event. A grant also broadcasts an ACTION_LOCK_SCROLL intent
 * tagged with this authentication type.
 */
package com.bralaro.control.verify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.elrevia.hardware.IFingerprintDevice;

import utils.ControlClass;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyBralaRoFingerprintControl extends ControlClass {

	/**
	 * Singleton from QDeviceManager.getInstance; every authorize, scan and release request goes
	 * through it.
	 */
	protected QDeviceManager qDeviceManager;
    private Context context;
    private static final String TAG = VerifyBralaRoFingerprintControl.class
              .getSimpleName();
    
    public VerifyBralaRoFingerprintControl(Context context) {
        this.context = context;
        qDeviceManager = QDeviceManager.getInstance(context);
    }
    
    /**
     * Only delegates to ControlClass, so listener handling is unchanged.
     */
    @Override
    public void setControlListener(ControlListener controlListener) {
        super.setControlListener(controlListener);
    }

    @Override
    public void startAuthorize() {
    	qDeviceManager.authorize(fingerEventListener);
    	
    	// The flag is set after authorize returns, so events delivered during that call are
    	// forwarded only if the flag was already true.
    	NotRelease = true;
    }

    @Override
    public void stopAuthorize() {
    	// Cleared before release, so callbacks fired while the device shuts down are not passed to
    	// the listener.
    	NotRelease = false;
        qDeviceManager.release();
    }
    
    public void triggerSensorToScan(){
    	// Turns forwarding back on before the scan starts, so results of this scan reach the
    	// listener even after an earlier stopAuthorize.
    	NotRelease = true;
    	qDeviceManager.triggerSensorToScan();
 
    }
    
    // Events are only forwarded while the device has not been released
    private boolean NotRelease = true;
    
    /**
     * Drops the event without notice while NotRelease is false; otherwise the varargs reach
     * onProgress unchanged.
     */
    private void onProgressWithoutRelease(QEvent qEvent,Object... objects) {
    	if(NotRelease) {
    		onProgress(qEvent, objects);
    	}
    }
    
    /**
     * Uses the same gate as progress events, for final results.
     */
    private void onFinishWithoutRelease(QEvent qEvent,Object... objects) {
    	if(NotRelease) {
    		onFinish(qEvent,objects);
    	}
    }

  /**
   * Each callback maps to the QEvent of the same name and passes its arguments in the order they
   * are declared.
   */
  protected IFingerprintDevice.EventListener fingerEventListener = new IFingerprintDevice.EventListener() {
		
		@Override
		public void beforeIOStarts() {
			ReusableUtil.Log(TAG, "beforeIOStarts");
			onProgressWithoutRelease(QEvent.beforeIOStarts);
		}

		@Override
		public void onEnrolCompleted() {
			ReusableUtil.Log(TAG, "onEnrolCompleted");
			onProgressWithoutRelease(QEvent.onEnrolCompleted);
		}

		@Override
		public void onFingerOn(Bitmap bitmap) {
			ReusableUtil.Log(TAG, "onFingerOn");
			onProgressWithoutRelease(QEvent.onFingerOn,bitmap);
		}

		@Override
		public void onFingerPresent() {
			onProgressWithoutRelease(QEvent.onFingerPresent);
		}

		@Override
		public void onIOCompleted() {
			ReusableUtil.Log(TAG, "onIOCompleted");
			onProgressWithoutRelease(QEvent.onIOCompleted);
		}

		@Override
		public void onIOError(int errorCode) {
			ReusableUtil.Log(TAG, "onIOError =  arg0"+errorCode);
			// The error code only goes to the log; the forwarded event carries no arguments.
			onProgressWithoutRelease(QEvent.onIOError);
		}

		@Override
		public void onProcessing() {
			ReusableUtil.Log(TAG, "onProcessing");
			onProgressWithoutRelease(QEvent.onProcessing);
		}

		@Override
		public void onStartAuthorizing() {
			ReusableUtil.Log(TAG, "onStartAuthorizing");
			onProgressWithoutRelease(QEvent.onStartAuthorizing);
		}

		@Override
		public void onStartEnrolling() {
			ReusableUtil.Log(TAG, "onStartEnrolling");
			onProgressWithoutRelease(QEvent.onStartEnrolling);
		}

		@Override
		public void onStopAuthorizing() {
			ReusableUtil.Log(TAG, "onStopAuthorizing");
			onProgressWithoutRelease(QEvent.onStopAuthorizing);
		}

		@Override
		public void onStopEnrolling() {
			ReusableUtil.Log(TAG, "onStopEnrolling");
			onProgressWithoutRelease(QEvent.onStopEnrolling);
		}

		@Override
		public void onFingerOff() {
			ReusableUtil.Log(TAG, "onFingerOff");
			onProgressWithoutRelease(QEvent.onFingerOff);
		}

		@Override
		public void onForbid(Bitmap sample, int time, int before_timeout,
				long device_keyhandle, int before_duration) {
			ReusableUtil.Log(TAG, "onForbid");
			// A forbid result ends the attempt and is reported through onFinish with the sample,
			// the timing values and the device key handle.
			onFinishWithoutRelease(QEvent.onForbid,
					sample, time, before_timeout, device_keyhandle,
					before_duration);
		}

		@Override
		public void onGoodSwipe(Bitmap sample, int before_duration, int repeat, int overlap, long device_keyhandle) {
			ReusableUtil.Log(TAG, "onGoodSwipe");
			// A good swipe is not a final result; it is reported as progress together with its
			// overlap value.
			onProgressWithoutRelease(QEvent.onGoodSwipe,sample,before_duration, repeat, overlap, device_keyhandle);
		}

		@Override
		public void onQuestionSwipe(Bitmap sample, int before_duration, int repeat, long device_keyhandle) {
			ReusableUtil.Log(TAG, "onQuestionSwipe");
			onProgressWithoutRelease(QEvent.onQuestionSwipe,sample,before_duration, repeat, device_keyhandle);
		}

		@Override
		public void onGrant(Bitmap sample, int before_duration, int repeat,
				int overlap, long device_keyhandle, int key,
				String accountid) {
			ReusableUtil.Log(TAG, "send notifyAll" );

	        // The broadcast goes out before the NotRelease check, so it is sent even when the
	        // finish event is then dropped; it carries the auth type but no account id.
	        Intent in = new Intent();
	        in.setAction("ACTION_LOCK_SCROLL");
	        in.putExtra(QConfig.AuthType.Type, QConfig.AuthType.BralaRoFingerprint);
	        BroadcastReceiveHandler.getInstance().notifyAll(in);
	        
			ReusableUtil.Log(TAG, "onGrant");
			// Account id and key follow the sample, timing values and key handle, in the
			// callback's parameter order.
			onFinishWithoutRelease(QEvent.onGrant, 
					sample, before_duration, repeat, overlap, device_keyhandle,key,
					accountid);
		}
		
	};

}
