package com.bralaro.qplatform;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the system to make DeviceAdmin a device administrator, then tells the observers of
 * BroadcastReceiveHandler the answer: QConfig.QAction.ACTION_GOT_ADMIN when it was granted,
 * ACTION_REJECT_ADMIN otherwise (QPlatformActivity turns the screen lock on or leaves it off).
 */
public class RequestAddAdministratorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance is already waiting for the request made by the first one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(this, DeviceAdmin.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.device_admin_info));
            startActivityForResult(intent, QConfig.QRequestCode.REQUEST_CODE_ENABLE_ADMIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == QConfig.QRequestCode.REQUEST_CODE_ENABLE_ADMIN) {
            String action = resultCode == RESULT_OK ? QConfig.QAction.ACTION_GOT_ADMIN
                    : QConfig.QAction.ACTION_REJECT_ADMIN;
            BroadcastReceiveHandler.getInstance().notifyAll(new Intent(action));
            finish();
        }
    }
}
