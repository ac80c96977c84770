/*
 * Runs a Samsung fingerprint enrollment screen for a remote command and reports a result code back
 * to that command's notifier. onCreate looks up the notifier by the command id from the intent and
 * finishes at once if there is none. Otherwise it registers with BroadcastReceiveHandler and
 * starts registerFinger, whose finish callback broadcasts a success action. update turns incoming
 * actions into notifySuccess or notifyFail and then finishes; the back key becomes a broadcast
 * that update handles the same way. The hasNotify flag lets the first report that goes through
 * win, so the notifyFail in onDestroy reports failure only when nothing was sent before.
 */
package com.bralaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.elrevia.software.patterns.Observer;

import utils.ReusableUtil;

public class QLibSamsungFingerEnrolActivity extends FragmentActivity implements Observer
{
	private static final String TAG = QLibSamsungFingerEnrolActivity.class.getSimpleName();
	/**
	 * Looked up through QService.GetNotifity for commandId; null means onCreate finished without
	 * starting enrollment, and onDestroy checks this before it touches SFingerprintManager.
	 */
	private IQServiceNotify notifty;
	private String commandId;
	private SamsungFingerprintManager SFingerprintManager = null;
	/**
	 * Set to true only after both the result code and the completion were sent; while it is true,
	 * both notify methods do nothing.
	 */
	private boolean hasNotify = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        ReusableUtil.Log(TAG, "onCreate");
        
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.q_lib_s5_finger_enrol);
	    
	    hasNotify = false;
	    
	    commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
		notifty = QService.GetNotifity(commandId);
		
		if(notifty == null)
		{
			this.finish();
		}
		else
		{
			BroadcastReceiveHandler.getInstance().register(this);
			SFingerprintManager = SamsungFingerprintManager.getInstance(this);
			// The callback only broadcasts; the success report is made when update receives
			// ACTION_FINGER_ENROL_SUCCESS through the handler registered just above.
			SFingerprintManager.registerFinger(this, new SamsungFingerprintManager.FingerprintRegisterListener()
			{
				
				@Override
				public void onFinished()
				{
					BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_FINGER_ENROL_SUCCESS"));
				}
			});
		}
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
     {
        ReusableUtil.Log(TAG, "onKeyDown = " + keyCode);
        boolean result = true;
        
        switch(keyCode)
        {
	        case KeyEvent.KEYCODE_BACK:
	        {
	        	ReusableUtil.Log(TAG, "onKeyDown = KeyEvent.KEYCODE_BACK");
	        	// The back key is not passed to super, so the activity does not finish here; it
	        	// finishes when update receives this action and calls notifyFail, and result stays
	        	// true to consume the key.
	        	BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_BACK_PRESSED"));
	        }break;
	        
	        default:
	        {
	        	result = super.onKeyDown(keyCode, event);
	        }
        }
        
        return result;
     }
	
	@Override
	protected void onDestroy()
    {
		super.onDestroy();
    	ReusableUtil.Log(TAG, "onDestroy");
    	// Finished in onCreate without a notifier: nothing was started, nobody to report to.
    	if (notifty == null) return;
    	// notifyFail that follows is a no-op once a result was sent, so finishing after success
    	// does not also report failure.
    	SFingerprintManager.releaseDevice();
    	notifyFail();
		BroadcastReceiveHandler.getInstance().unregister(this);
    }

	@Override
	public void update(Object data)
	{
		Intent intent = (Intent) data;
		String action = intent.getAction();
		ReusableUtil.Log(TAG, "action = " + action);
		
		// Only the home-key and recent-apps reasons end enrollment; other reasons, or a missing
		// reason, are ignored.
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
	    { 
        	String reason = intent.getStringExtra("reason");
			if ("homekey".equals(reason) || "recentapps".equals(reason))
            {
            	notifyFail();
            	this.finish();
            }
	    }
		else if(action.equals("ACTION_FINGER_ENROL_SUCCESS"))
		{
			notifySuccess();
			this.finish();
		}
		else if(action.equals("ACTION_FINGER_ENROL_FAIL"))
		{
			notifyFail();
			this.finish();
		}
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
        	notifyFail();
        	this.finish();
        }
		else if(action.equals(Intent.ACTION_SCREEN_ON))
		{
			// do nothing
		}
		else if(action.equals("ACTION_BACK_PRESSED"))
		{
			notifyFail();
			this.finish();
		}
	}
	
	private void notifyFail()
	{
		ReusableUtil.Log(TAG, "notifyFail.hasNotify = " + hasNotify);
		
		if(hasNotify != true)
		{
			try
			{
				Variable response = new Variable();
				Variable.push(response, ErrorCode.EnrollFail);
				// If either remote call throws, hasNotify stays false, so a later notifyFail, for
				// example from onDestroy, tries the report again.
				notifty.onQServiceResultCode(response);
				notifty.onCommandCompleted(commandId);
				hasNotify = true;
			}
			catch (RemoteException e)
			{
				ReusableUtil.Log(TAG, e);
			}

	        // Set whether or not the remote calls succeeded.
	        setResult(Activity.RESULT_CANCELED);
		}
	}
	
	private void notifySuccess()
	{
		ReusableUtil.Log(TAG, "notifySuccess.hasNotify = " + hasNotify);
		
		if(hasNotify != true)
		{
			try
			{
				Variable response = new Variable();
				Variable.push(response, ErrorCode.NoError);
				notifty.onQServiceResultCode(response);
				notifty.onCommandCompleted(commandId);
				hasNotify = true;
			}
			catch (RemoteException e)
			{
				ReusableUtil.Log(TAG, e);
			}
			
			setResult(Activity.RESULT_OK);
		}
	}
}
