package com.bralaro.qplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shown by DeviceAdmin when the device admin has been turned off: tells that the phone is now
 * only partly secured, and closes with the dialog.
 */
public class QAlertDialog extends Activity {
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_administrative_authority)
                .setMessage(R.string.partial_security)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        super.onDestroy();
    }
}
