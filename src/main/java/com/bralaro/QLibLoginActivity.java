/*
 * Runs the login flow for one service command and reports the outcome to the IQServiceNotify
 * registered under the command id. onCreate reads the extras and finds the notifier, finishing at
 * once if there is none. It then shows either a network error dialog when offline or the QLibLogin
 * fragment configured with the device filter, and registers for broadcasts. update() turns
 * ACTION_LOGIN_SUCCESS into a NoError report that carries a map of account information. Timeout,
 * failure and home or recent-apps actions become CannotLogin. Once a report has been delivered,
 * later report calls do nothing; onDestroy reports failure if nothing was delivered.
 */
package com.bralaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.login.LoginSelector;
import com.elrevia.software.patterns.Observer;

import java.util.HashMap;
import java.util.Map;

import utils.ReusableUtil;

//登入
public class QLibLoginActivity extends FragmentActivity implements Observer {
    private final static String TAG = "[FQ][DEBUG][HOST]";
    private BiometricsDeviceType deviceType;
    private String _commandId;
    private String _packageName;
    private QLibLogin loginSelectorFragment;
    private boolean _isSDKLoginAnyDevice;
    private IQServiceNotify notify;
    private AlertDialog errordialog = null;
    private DeviceModel deviceModel;
    private static int testToken = 0xFFFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReusableUtil.Log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hasnotify = false;
        _commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
        // The notifier must exist before anything is shown, because it is the only way the result
        // reaches the service.
        notify = QService.GetNotifity(_commandId);
        _packageName = getIntent().getStringExtra("QLIB_PACKAGE_NAME");
        // Defaults to false, so a missing extra means the login is filtered by device type.
        _isSDKLoginAnyDevice = getIntent().getBooleanExtra("QLIB_ANY_DEVICE", false);
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("QLIB_LOGIN_DEVICE_MODEL");

        // Finishing without a notifier skips setup; onDestroy checks the same null to skip
        // reporting and unregistering.
        if (notify == null) {
            finish();
            return;
        }

        // In any-device mode deviceType stays null, and QLibLogin ignores it anyway because the
        // any-device flag passes every filter.
        if (!_isSDKLoginAnyDevice) {
            deviceType = (BiometricsDeviceType) getIntent().getSerializableExtra("QLIB_LOGIN_DEVICE_TYPE");
        }

        setContentView(R.layout.q_lib_login);

        // Offline, no login fragment is added; dismissing the dialog broadcasts ACTION_LOGIN_FAIL,
        // which update() turns into a CannotLogin report and finish.
        if (!ReusableUtil.isNetworkAvailable(this)) {
            errordialog = ReusableUtil.createMsgDialog1Button(this, getString(R.string.network_error), getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // dialog dismiss；
            errordialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_LOGIN_FAIL");
                    BroadcastReceiveHandler.getInstance().notifyAll(intent);
                }
            });

            errordialog.show();
        } else {
            loginSelectorFragment = new QLibLogin();
            // The filter is set before the commit so the fragment has its device settings when it
            // builds its items.
            loginSelectorFragment.setDeviceType(_isSDKLoginAnyDevice, deviceType, deviceModel);
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.q_lib_login.main, loginSelectorFragment, LoginSelector.FRAGMENT_TAG).commitAllowingStateLoss();
        }

        // Registration happens in both branches, so the offline dialog's failure broadcast also
        // reaches update().
        BroadcastReceiveHandler.getInstance().register(this);

    }

    /*
     *覆寫back event, 通知失敗後結束
     */
    @Override
    public void onBackPressed() {
        // The default back handling runs first; failure is then reported and the activity is
        // finished.
        super.onBackPressed();
        ReusableUtil.Log(TAG, "onBackPressed");
        notifyFail();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReusableUtil.Log(TAG, "onDestroy");
        // Finished in onCreate without a notifier: nothing was started, nobody to report to.
        if (notify == null) return;
        // An activity closed without a prior report ends as CannotLogin; after a delivered report
        // this does nothing.
        this.notifyFail();
        BroadcastReceiveHandler.getInstance().unregister(this);

        // Dismissing here still fires the dialog's listener and its ACTION_LOGIN_FAIL broadcast;
        // the failure report has already been sent or attempted above.
        if (errordialog != null && errordialog.isShowing()) {
            errordialog.dismiss();
        }
    }

    @Override
    public void update(Object observable) {
        Intent intent = (Intent) observable;
        String actString = intent.getAction();

        ReusableUtil.Log(TAG, "actString = " + actString);

        // Home key or recent apps closing the system dialogs counts as abandoning the login.
        if (actString.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                notifyFail();
                finish();
            }
        } else if (actString.equals("ACTION_LOGIN_SUCCESS")) {
            // The account id comes from the extra that QLibLogin.onAuthGrant puts in
            // ACTION_LOGIN_SUCCESS.
            String account = intent.getStringExtra("QLibExtraLoginAccountId");
            notifySucess(account);
            finish();
        } else if (actString.equals("ACTION_AUTHENTICATION_TIMEOUT")) {
            notifyFail();
            finish();
        } else if (actString.equals("ACTION_LOGIN_FAIL")) {
            notifyFail();
            finish();
        }
    }

    /**
     * Set only after both remote calls succeed; if they throw it stays false, so a later call
     * retries.
     */
    private boolean hasnotify = false;

    private void notifySucess(String loginAccountId) {
        ReusableUtil.Log(TAG, "notifySucess.hasNotify = " + hasnotify);

        if (!hasnotify) {
            try {
                // Every AccountInfoItem is queried, and null values are skipped. For example, if
                // only two items have values, the map holds two entries.
                QAccountManager qmLoginAccount = QAccountManager.getInstance(getApplicationContext());

                Map<AccountInfoItem, Object> accountMap = new HashMap<AccountInfoItem, Object>();

                for (int i = 0; i < AccountInfoItem.values().length; i++) {
                    final AccountInfoItem key = AccountInfoItem.values()[i];
                    Object value = qmLoginAccount.getAccountInfo(key);

                    if (value != null) {
                        accountMap.put(key, value);
                    }
                }

                // The result carries the code first and then the account map, in that order.
                Variable resultVariable = new Variable();
                Variable.push(resultVariable, ErrorCode.NoError);
                Variable.push(resultVariable, accountMap);
                notify.onQServiceResultCode(resultVariable);
                notify.onCommandCompleted(_commandId);
                hasnotify = true;
            } catch (Exception e) {
                ReusableUtil.Log(TAG, e);
            }
            setResult(Activity.RESULT_OK);
        }
    }

    private void notifyFail() {
        ReusableUtil.Log(TAG, "notifyFail.hasNotify = " + hasnotify);

        if (!hasnotify) {
            try {
                Variable resultVariable = new Variable();
                // Failure code for login; unlike the enrolment activity, this method does not
                // finish, so each caller does.
                Variable.push(resultVariable, ErrorCode.CannotLogin);
                notify.onQServiceResultCode(resultVariable);
                notify.onCommandCompleted(_commandId);
                hasnotify = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            setResult(Activity.RESULT_CANCELED);
        }
    }
}
