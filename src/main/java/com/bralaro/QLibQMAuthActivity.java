/*
 * Runs identity verification for one service command through the QLibVerifyAuthorize fragment and
 * reports NoError or VarifyFail to the IQServiceNotify registered under the command id. onCreate
 * reads the extras to build either a single-device filter (type and model) or multi-device lists,
 * passes them to the fragment, and registers for broadcasts. Which success broadcasts update()
 * accepts depends on AuthModeManager: in auto mode any per-method success completes the command,
 * and in manual mode only the manual success does. Once a report has been delivered, later report
 * calls do nothing, and onDestroy reports failure if nothing was delivered.
 */
package com.bralaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.verify.VerifyAuthorize;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;

import utils.ReusableUtil;

//提權
public class QLibQMAuthActivity extends FragmentActivity implements Observer {
    private final static String TAG = "[FQ][DEBUG][HOST]";
    private BiometricsDeviceType _deviceType;
    private DeviceModel _deviceModel;
    private String _commandId;
    private String _SDKAccountId;
    private Activity activity;
    private boolean _isSDKVerifyAnyDevice;
    private boolean _isSDKVerifyMulitDevice;
    private IQServiceNotify _serviceNotify;
    /**
     * Set only after both remote calls succeed, so a RemoteException lets a later call retry the
     * report.
     */
    private boolean hasNotify = false;
    private static int testToken = 0xFFFF;
    private ArrayList<String> mulitVerifyDeviceMode;
    /**
     * Starts as an empty list, so it is non-null when multi-device mode is off; the model and SN
     * lists stay null in that case.
     */
    private ArrayList<String> mulitVerifyDeviceType = new ArrayList<>();
    private ArrayList<String> mulitVerifyDeviceSN;
    private AuthModeManager authModeManager;

    /**
     * Reports success and closes the activity when ACTION_AUTH_VERIFY_SUCCESS arrives.
     */
    private void onAuthGrant() {
        notifySucess();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReusableUtil.Log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q_lib_qm_auth);
        activity = this;
        hasNotify = false;
        _commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
        _SDKAccountId = getIntent().getStringExtra("QLIB_ACCOUNT_ID");
        _serviceNotify = QService.GetNotifity(_commandId);
        _isSDKVerifyAnyDevice = getIntent().getBooleanExtra("QLIB_ANY_DEVICE", false);
        _isSDKVerifyMulitDevice = getIntent().getBooleanExtra("QLIB_MULIT_DEVICE", false);

        // Without a notifier, setup is skipped; onDestroy checks the same null to skip reporting
        // and unregistering.
        if (_serviceNotify == null) {
            finish();
            return;
        }

        // In any-device mode, type and model stay null and are passed to the fragment as such.
        if (!_isSDKVerifyAnyDevice) {
            _deviceType = (BiometricsDeviceType) getIntent().getSerializableExtra("QLIB_LOGIN_DEVICE_TYPE");
            _deviceModel = (DeviceModel) getIntent().getSerializableExtra("QLIB_LOGIN_DEVICE_MODEL");
        }

        if (_isSDKVerifyMulitDevice) {
            mulitVerifyDeviceType = getIntent().getStringArrayListExtra("QLIB_VERIFY_MULIT_DEVICE_TYPE");
            mulitVerifyDeviceMode = getIntent().getStringArrayListExtra("QLIB_VERIFY_MULIT_DEVICE_MODEL");
            mulitVerifyDeviceSN = getIntent().getStringArrayListExtra("QLIB_VERIFY_MULIT_DEVICE_SN");
        }

        // Fetched before registering, because update() reads its mode on every broadcast.
        authModeManager = AuthModeManager.getInstance(activity);
        QLibVerifyAuthorize verifyAuthorize = new QLibVerifyAuthorize();
        // The filter is set before the commit so the fragment has it when it starts.
        verifyAuthorize.setDeviceType(_isSDKVerifyAnyDevice, _deviceType, _SDKAccountId, _deviceModel, _isSDKVerifyMulitDevice, mulitVerifyDeviceType, mulitVerifyDeviceMode, mulitVerifyDeviceSN);
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.q_lib_qm_auth.main, verifyAuthorize, VerifyAuthorize.FRAGMENT_TAG).commitAllowingStateLoss();

        BroadcastReceiveHandler.getInstance().register(this);
    }

    //覆寫 back event, 通知失敗後結束
    @Override
    public void onBackPressed() {
        // The default back handling runs first; failure is then reported and the activity is
        // finished.
        super.onBackPressed();
        ReusableUtil.Log(TAG, "onBackPressed");
        this.notifyFail();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReusableUtil.Log(TAG, "onDestroy");
        // Finished in onCreate without a notifier: nothing was started, nobody to report to.
        if (_serviceNotify == null) return;
        // An activity closed without a prior report ends as VarifyFail; after a delivered report
        // this does nothing.
        this.notifyFail();
        BroadcastReceiveHandler.getInstance().unregister(this);
    }

    @Override
    public void update(Object observable) {
        Intent intent = (Intent) observable;
        String action = intent.getAction();
        ReusableUtil.Log(TAG, "actString = " + action);

        // The checks below are separate ifs rather than else-ifs, but an
        // ACTION_CLOSE_SYSTEM_DIALOGS intent matches none of them.
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                notifyFail();
                finish();
            }
        }

        // This action completes verification in either mode.
        if (action.equals("ACTION_AUTH_VERIFY_SUCCESS")) {
            onAuthGrant();
        } else if (authModeManager.isAutoMode()) {
            if (action.equals("ACTION_FACIAL_VERIFY_SUCCESS") || action.equals("ACTION_PASSWORD_VERIFY_SUCCESS") || action.equals("ACTION_FINGER_VERIFY_SUCCESS") || action.equals("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS")) {
                notifySucess();
                finish();
            }
        } else {
            if (action.equals("ACTION_MANUAL_MODE_VERIFY_SUCCESS")) {
                notifySucess();
                finish();
            }
        }

        // A timeout ends verification as a failure whatever the mode.
        if (action.equals("ACTION_AUTHENTICATION_TIMEOUT")) {
            ReusableUtil.Log(TAG, "action = " + action);
            notifyFail();
            finish();
        }
    }

    private void notifySucess() {
        ReusableUtil.Log(TAG, "notifySucess.hasNotify = " + hasNotify);

        // Neither report method finishes the activity; each caller does that after the call.
        if (!hasNotify) {
            try {
                Variable resultVariable = new Variable();
                Variable.push(resultVariable, ErrorCode.NoError);
                _serviceNotify.onQServiceResultCode(resultVariable);
                _serviceNotify.onCommandCompleted(_commandId);
                hasNotify = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // RESULT_OK is set even when the remote calls threw, as long as nothing had been
            // delivered before.
            setResult(Activity.RESULT_OK);
        }
    }

    private void notifyFail() {
        ReusableUtil.Log(TAG, "notifyFail.hasNotify = " + hasNotify);

        if (!hasNotify) {
            try {
                Variable resultVariable = new Variable();
                // The failure result is a Variable holding VarifyFail, sent before
                // onCommandCompleted.
                Variable.push(resultVariable, ErrorCode.VarifyFail);
                _serviceNotify.onQServiceResultCode(resultVariable);
                _serviceNotify.onCommandCompleted(_commandId);
                hasNotify = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            setResult(Activity.RESULT_CANCELED);
        }
    }
}
