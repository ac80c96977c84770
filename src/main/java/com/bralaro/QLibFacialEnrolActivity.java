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

/**
 * Hosts the face enrolment page for an SDK command (Biometrics or Assistant face enrolment) and
 * reports one result to the command's notifier: NoError once the page broadcasts
 * ACTION_FACIAL_ENROLL_SUCCESS, EnrollFail when the user cancels or leaves.
 */
public class QLibFacialEnrolActivity extends FragmentActivity implements Observer {
	private static final String TAG = QLibFacialEnrolActivity.class.getSimpleName();

	private String commandId;
	private IQServiceNotify serverNotify;
	private boolean hasNotify = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReusableUtil.Log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.q_lib_facial_enrol);

		commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
		serverNotify = QService.GetNotifity(commandId);
		// Without a notifier for this command there is nobody to report to.
		if (serverNotify == null) {
			finish();
			return;
		}

		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(R.q_lib_facial_enrol.main, new QLibEnrolFacial(), QLibEnrolFacial.class.getCanonicalName())
				.commitAllowingStateLoss();
		BroadcastReceiveHandler.getInstance().register(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		notifyResult(ErrorCode.EnrollFail);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReusableUtil.Log(TAG, "onDestroy");
		if (serverNotify == null) {
			return;
		}
		notifyResult(ErrorCode.EnrollFail);
		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	@Override
	public void update(Object data) {
		Intent intent = (Intent) data;
		String action = intent.getAction();
		ReusableUtil.Log(TAG, "action = " + action);

		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			if ("homekey".equals(reason) || "recentapps".equals(reason)) {
				notifyResult(ErrorCode.EnrollFail);
				finish();
			}
		} else if (action.equals(QConfig.QAction.ACTION_FACIAL_ENROLL_SUCCESS)) {
			notifyResult(ErrorCode.NoError);
			finish();
		} else if (action.equals("ACTION_CANCEL")) {
			notifyResult(ErrorCode.EnrollFail);
			finish();
		}
	}

	/**
	 * Only the first result is sent; hasNotify is set once both remote calls went through.
	 */
	private void notifyResult(ErrorCode code) {
		if (!hasNotify) {
			try {
				Variable response = new Variable();
				Variable.push(response, code);
				serverNotify.onQServiceResultCode(response);
				serverNotify.onCommandCompleted(commandId);
				hasNotify = true;
			} catch (RemoteException e) {
				ReusableUtil.Log(TAG, e);
			}
			setResult(code == ErrorCode.NoError ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		}
	}
}
