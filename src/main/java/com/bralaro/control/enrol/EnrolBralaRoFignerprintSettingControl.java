/*
 * Helpers around the fingerprints enrolled on the device held by the QDeviceManager singleton:
 * they read how many fingers are enrolled and which slots they use, delete them, and build
 * two-button dialogs whose Register button switches the given activity to the
 * EnrolBralaRoFingerprint page. Dialogs are created through ReusableUtil.createMsgDialog2Button,
 * shown at once and returned so the caller can dismiss them.
 */
package com.bralaro.control.enrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.R;

import utils.ReusableUtil;
import utils.SwitchPage;

public class EnrolBralaRoFignerprintSettingControl {
    private static final String TAG = EnrolBralaRoFignerprintSettingControl.class.getSimpleName();
    private Context context;
    private QDeviceManager qDeviceManager;

    public EnrolBralaRoFignerprintSettingControl(Context context) {
        this.context = context;
        qDeviceManager = QDeviceManager.getInstance(context);
    }

    /**
     * Picks the message by the current finger count: 1, 2, 3 and 4 each get their own text, while
     * any other count, such as 0 or 5, leaves dialog null, so nothing is shown and null is
     * returned. getFingerLength is queried again for every comparison.
     */
    private AlertDialog showMessageDialog(final Activity activity) {
        DialogInterface.OnClickListener noistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener registerlistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SwitchPage.switchPage(activity, SwitchPage.Page.EnrolBralaRoFingerprint);
                dialog.dismiss();
            }
        };

        AlertDialog dialog = null;

        if (qDeviceManager.getFingerLength() == 1) {
            dialog = ReusableUtil.createMsgDialog2Button(activity, activity.getString(R.string.register_a_spare_one_finger)
                    , activity.getString(R.string.no)
                    , noistener
                    , activity.getString(R.string.register)
                    , registerlistener);
        }
        // Starts a separate if-chain from the count-1 check above; a count of 1 matches none of
        // these branches, so its dialog is kept.
        if (qDeviceManager.getFingerLength() == 2) {
            dialog = ReusableUtil.createMsgDialog2Button(activity, activity.getString(R.string.just_two_fingerprint)
                    , activity.getString(R.string.no)
                    , noistener
                    , activity.getString(R.string.register)
                    , registerlistener);
        } else if (qDeviceManager.getFingerLength() == 3) {
            dialog = ReusableUtil.createMsgDialog2Button(activity, activity.getString(R.string.are_you_in_hazardous_word)
                    , activity.getString(R.string.no)
                    , noistener
                    , activity.getString(R.string.register)
                    , registerlistener);
        } else if (qDeviceManager.getFingerLength() == 4) {
            dialog = ReusableUtil.createMsgDialog2Button(activity, activity.getString(R.string.you_might_try_toe)
                    , activity.getString(R.string.no)
                    , noistener
                    , activity.getString(R.string.register)
                    , registerlistener);
        }
        if (dialog != null)
            dialog.show();
        return dialog;
    }

    /**
     * Returns the first slot number reported by getFingerNo, e.g. [2, 4] gives 2; a null or empty
     * array, or any exception while reading, gives 0.
     */
    public int getDeleteFingerprintIndex() {
        int fIndex = 0;
        try {
            int iAry[] = qDeviceManager.getFingerNo();
            if (iAry != null && iAry.length != 0)
                fIndex = iAry[0];
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return fIndex;
    }

    /**
     * Shows the dialog immediately. No only dismisses it. Register switches the activity to the
     * EnrolBralaRoFingerprint page and then dismisses.
     */
    public AlertDialog showEnrolOneFingerDialog(final Activity activity) {
        AlertDialog dialog;
        // Here the strings and the dialog come from the constructor's context, while the Register
        // action still uses the activity argument.
        dialog = ReusableUtil.createMsgDialog2Button(context, context.getString(R.string.register_a_spare_one_finger)
                , context.getString(R.string.no)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , context.getString(R.string.register)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SwitchPage.switchPage(activity, SwitchPage.Page.EnrolBralaRoFingerprint);
                        dialog.dismiss();
                    }
                });
        dialog.show();
        return dialog;
    }

    /**
     * Removes every enrolled finger, each entry of getFingerNo in turn.
     */
    public void deleteFignerprint() {
        // The for-each reads getFingerNo once before looping, so unregistering inside the loop
        // does not change which numbers are visited.
        for (int allEnrollFingerprint : qDeviceManager.getFingerNo())
            qDeviceManager.unregister(allEnrollFingerprint);
    }

    /**
     * Returns the count from getFingerLength(true), the overload with the boolean argument, not
     * the no-argument form used by the dialog.
     */
    public int getEnrolledFingerLength() {
        int fingerLength = qDeviceManager.getFingerLength(true);
        return fingerLength;
    }
}
