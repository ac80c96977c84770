/*
 * Runs fingerprint enrolment for one service command and reports a single outcome, EnrollFail or
 * NoError, to the IQServiceNotify looked up by that command id. onCreate reads the intent extras
 * and finds the notifier. If none is found it finishes at once; otherwise it adds the
 * QLibEnrolFinger fragment and registers with BroadcastReceiveHandler. update() sorts incoming
 * intents into two groups: device, power and permission changes only refresh the error panel,
 * while success, failure, cancel, back, screen-off and home actions report and finish. Once a
 * report has been delivered, later report calls do nothing, and onDestroy reports failure if
 * nothing was delivered before it unregisters.
 */
package com.bralaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.ErrorMsgFragment;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

import utils.ReusableUtil;

//指紋登錄
public class QLibFingerEnrolActivity extends FragmentActivity implements Observer {
    private final static String TAG = QLibFingerEnrolActivity.class.getSimpleName();
    private String _sdkAccountId;
    private String commandId;
    private IQServiceNotify notifty;
    /**
     * Bit mask built with bitwise OR; updateErrMsg passes it to GetDeviceStatusMsg to choose which
     * device checks produce an error message.
     */
    int checkDeviceType = QConfig.CheckDeviceType.ATTACH | QConfig.CheckDeviceType.PERMISSION | QConfig.CheckDeviceType.SUPPORT_OTG | QConfig.CheckDeviceType.SN;
    /**
     * Tag under which the error fragment is added, so each refresh can find and remove the
     * previous one.
     */
    private String FingerErrorMsg = ErrorMsgFragment.FRAGMENT_TAG + ".Finger";

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here makes the error panel reflect the device status whenever the activity
        // becomes visible, not only when a broadcast arrives.
        updateErrMsg();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReusableUtil.Log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.q_lib_finger_enrol);
        hasnotify = false;
        _sdkAccountId = getIntent().getStringExtra("QLIB_ACCOUNT_ID");
        commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
        // The notifier is the only channel through which the enrolment result reaches the service
        // for this command id.
        notifty = QService.GetNotifity(commandId);

        // With no notifier there is no one to report to, so the fragment and observer registration
        // are skipped; onDestroy checks the same null to skip reporting and unregistering.
        if (notifty == null) {
            finish();
            return;
        }

        QLibEnrolFinger enrolFingerprint = new QLibEnrolFinger();
        // commitAllowingStateLoss lets the transaction commit without throwing even if the
        // activity state has already been saved.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.q_lib_finger_enrol.main, enrolFingerprint, QLibEnrolFinger.class.getCanonicalName()).commitAllowingStateLoss();

        // Registering routes broadcast intents to update(); onDestroy undoes this with unregister.
        BroadcastReceiveHandler.getInstance().register(this);
    }

    /*
     * 更新錯誤訊息
     */
    private void updateErrMsg() {
        // An empty message is treated below as no device problem.
        String errormsg = ReusableUtil.GetDeviceStatusMsg(this, checkDeviceType, _sdkAccountId);
        boolean permission_limit = false;
        QDeviceManager qdevciemanger = QDeviceManager.getInstance(this);

        if (qdevciemanger != null) {
            // Worked example: a length of 3 sets the flag, so with an empty status message no
            // error is shown; a length of 5 leaves it false, and the limited-fingerprint message
            // appears. If the manager is null the flag stays false.
            if (qdevciemanger.getFingerLength() < 5) {
                permission_limit = true;
            } else {
                permission_limit = false;
            }
        }


        //移除錯誤訊息fragment
        ReusableUtil.RemoveFragment(this, FingerErrorMsg);

        // Three outcomes: no status message and the flag set shows nothing; a status message shows
        // that message; no status message and the flag clear shows the fingerprint-limited string.
        if (errormsg.isEmpty() && permission_limit) {
            ReusableUtil.RemoveFragment(this, FingerErrorMsg);
        } else {
            // Any fragment still found under the tag is removed before the replacement is added.
            Fragment errorFragment = ReusableUtil.FindFragmentByTag(this, FingerErrorMsg);

            if (errorFragment != null) {
                ReusableUtil.RemoveFragment(this, errorFragment);
            }
            // A device status message takes priority over the fingerprint-limited message.
            if (!errormsg.isEmpty()) {
                errorFragment = new ErrorMsgFragment();
                ((ErrorMsgFragment) errorFragment).init(errormsg);
            } else {
                errorFragment = new ErrorMsgFragment();
                ((ErrorMsgFragment) errorFragment).init(getString(R.string.fingerprintislimited));
            }
            // The fragment goes into the error_main container under FingerErrorMsg, so the next
            // refresh can locate it.
            ReusableUtil.AddFragment(this, errorFragment, FingerErrorMsg, R.q_lib_finger_enrol.error_main);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ReusableUtil.Log(TAG, "onKeyDown = " + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ReusableUtil.Log(TAG, "onKeyDown = KeyEvent.KEYCODE_BACK");
                // Back is not passed to super; the broadcast comes back to update(), which reports
                // failure and finishes. Returning true below consumes the key.
                BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_BACK_PRESSED"));
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReusableUtil.Log(TAG, "onDestroy");
        // Finished in onCreate without a notifier: nothing was started, nobody to report to.
        if (notifty == null) return;
        // An activity closed without a prior report ends as EnrollFail; if a report was already
        // delivered this call does nothing.
        this.notifyFail();
        BroadcastReceiveHandler.getInstance().unregister(this);
    }

    // 監聽接收
    @Override
    public void update(Object observable) {
        // BroadcastReceiveHandler delivers Intents, so the observable is cast directly.
        Intent intent = (Intent) observable;
        String action = intent.getAction();
        ReusableUtil.Log(TAG, "action = " + action);

        // USB attach and detach, permission, and power or battery changes only refresh the error
        // panel; enrolment carries on.
        if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            updateErrMsg();
        } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            // A home-key or recent-apps close reason counts as leaving the enrolment, so it is
            // reported as a failure.
            if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                this.notifyFail();
                finish();
            }
        } else if (action.equals("ACTION_FINGER_ENROL_SUCCESS")) {
            notifySuccess();
            finish();
        } else if (action.equals("ACTION_FINGER_ENROL_FAIL")) {
            notifyFail();
            finish();
        } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            updateErrMsg();
        } else if (action.equals("ACTION_GOT_PERMISSION") || action.equals("ACTION_REJECT_PERMISSION")) {
            updateErrMsg();
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED) || action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            updateErrMsg();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Turning the screen off abandons enrolment as a failure.
            this.notifyFail();
            finish();
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
        } else if (action.equals("ACTION_BACK_PRESSED")) {
            notifyFail();
            finish();
        } else if (action.equals("ACTION_FINGER_AUTH_INIT_FINISH")) {

        } else if (action.equals("ACTION_CANCEL")) {
            notifyFail();
            finish();
        }
    }

    /**
     * Set only after both remote calls succeed; a RemoteException leaves it false, so a later call
     * retries the report.
     */
    private boolean hasnotify = false;

    private void notifyFail() {
        ReusableUtil.Log(TAG, "notifyFail.hasNotify = " + hasnotify);

        if (!hasnotify) {
            try {
                Variable resultVariable = new Variable();
                // The failure result is a Variable holding EnrollFail. It is sent before
                // onCommandCompleted, so the service receives the code before the command closes.
                Variable.push(resultVariable, ErrorCode.EnrollFail);
                notifty.onQServiceResultCode(resultVariable);
                notifty.onCommandCompleted(commandId);
                hasnotify = true;
            } catch (RemoteException e) {
                ReusableUtil.Log(TAG, e);
            }
            // setResult and finish run whenever nothing had been delivered before, even if the
            // remote calls just threw.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void notifySuccess() {
        ReusableUtil.Log(TAG, "notifySuccess.hasNotify = " + hasnotify);

        if (!hasnotify) {
            try {
                Variable resultVariable = new Variable();
                // Same sequence as notifyFail, but with NoError and RESULT_OK.
                Variable.push(resultVariable, ErrorCode.NoError);
                notifty.onQServiceResultCode(resultVariable);
                notifty.onCommandCompleted(commandId);
                hasnotify = true;
            } catch (RemoteException e) {
                ReusableUtil.Log(TAG, e);
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
