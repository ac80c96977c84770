/*
 * Hosts the voice enrollment fragment for a remote command and reports a result code to that
 * command's notifier. onCreate reads the command and account ids from the intent and looks up the
 * notifier; without one it finishes. Otherwise it shows QLibEnrolVoice in SDK mode for the account
 * and registers for broadcasts. update maps success, failure, cancel and home or recents actions
 * to notifySucess or notifyFail. Back press, a pause while finishing and onDestroy all call
 * notifyFail, which the hasNotify flag turns into a no-op once a report got through; both notify
 * methods also call finish themselves.
 */
package com.bralaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

import utils.ReusableUtil;
import utils.SwitchPage;

public class QLibVoiceEnrolActivity extends FragmentActivity implements Observer
{
	private static final String TAG = "[FQ][DEBUG][HOST]";

	private static int testToken = 65535;
	
	private String accountId;
	private SwitchPage switchPage;
	private IQServiceNotify serverNotify;
	private String commandId;
	private boolean hasNotify = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        ReusableUtil.Log(TAG, "onCreate");
        
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.q_lib_facial_enrol);
	    
	    switchPage = new SwitchPage();
	    
	    hasNotify = false;
	    commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
		accountId = getIntent().getStringExtra("QLIB_ACCOUNT_ID");
		serverNotify = QService.GetNotifity(commandId);
		
		ReusableUtil.Log(TAG, "commandId = " + commandId);
		ReusableUtil.Log(TAG, "accountId = " + accountId);
		ReusableUtil.Log(TAG, "serverNotify = " + serverNotify);
		
		if(serverNotify == null)
		{
			this.finish();
		}
		else
		{
			QLibEnrolVoice fragment = new QLibEnrolVoice();
			// Puts the fragment in SDK mode for the account id read from the intent.
			fragment.setUsingBySDK(true, accountId);
			// commitAllowingStateLoss lets the commit go through even after the activity state was
			// saved; the fragment change is then not kept if that state is restored.
			getSupportFragmentManager().beginTransaction().setTransition(
					FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(
					R.q_lib_facial_enrol.main, fragment, QLibEnrolFacial.class.getCanonicalName()).commitAllowingStateLoss();
			
			BroadcastReceiveHandler.getInstance().register(this);
		}
	}
	
	@Override
    public void onBackPressed()
    {
		// super.onBackPressed normally finishes the activity already; notifyFail then reports
		// failure unless a result was already sent.
		super.onBackPressed();
		ReusableUtil.Log(TAG, "onBackPressed");
		notifyFail();
		this.finish();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Reports failure as soon as the activity is known to be finishing instead of waiting for
		// onDestroy; if a result was already sent this does nothing.
		if(isFinishing())
		{
			notifyFail();
		}
	}

	@Override
	protected void onDestroy()
    {
		super.onDestroy();
    	ReusableUtil.Log(TAG, "onDestroy");
    	// Finished in onCreate without a notifier: nothing was started, nobody to report to.
    	if (serverNotify == null) return;
    	// The last chance to report; a no-op after any earlier successful report.
    	notifyFail();
		BroadcastReceiveHandler.getInstance().unregister(this);
    }
	
	@Override
	public void update(Object arg0)
	{
		Intent intent = (Intent) arg0;
		String actString = intent.getAction();
		
		ReusableUtil.Log(TAG, "actString = " + actString);
		if(actString.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
		{
			String reason = intent.getStringExtra("reason");
			ReusableUtil.Log(TAG, "reason = " + reason);
			
			// Only the home-key and recent-apps reasons end enrollment; other reasons are only
			// logged.
			if ("homekey".equals(reason) || "recentapps".equals(reason))
            {
            	notifyFail();
            	this.finish();
            }
		}
		else if(actString.equals(QConfig.QAction.ACTION_VOICE_ENROLL_SUCCESS))
		{
			notifySucess();
			this.finish();
		}
		else if(actString.equals("ACTION_VOICE_ENROLL_FAIL"))
		{
			notifyFail();
			this.finish();
		}
		else if(actString.equals("ACTION_CANCEL"))
		{
			notifyFail();
			this.finish();
		}
	}
	
	private void notifySucess()
	{
		ReusableUtil.Log(TAG, "notifySucess.hasNotify = " + hasNotify);
		
		if(hasNotify != true)
		{
			try
			{
				Variable response = new Variable();
				Variable.push(response, ErrorCode.NoError);
				serverNotify.onQServiceResultCode(response);
				serverNotify.onCommandCompleted(commandId);
				// Set only after both remote calls succeed; on RemoteException the result is still
				// set and the activity finishes, and later notifyFail calls try the report again.
				hasNotify = true;
			}
			catch (RemoteException e)
			{
				ReusableUtil.Log(TAG, e);
			}
			
			setResult(Activity.RESULT_OK);
			// Because the notify methods finish the activity themselves, the finish calls in
			// update that follow them are repeats.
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
				serverNotify.onQServiceResultCode(response);
				serverNotify.onCommandCompleted(commandId);
				hasNotify = true;
			}
			catch (RemoteException e)
			{
				ReusableUtil.Log(TAG, e);
			}

	        setResult(Activity.RESULT_CANCELED);
	        this.finish();
		}
	}
}
