package com.bralaro.qplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * The dongle firmware auto-update setting (Settings bool R.string.auto_FW_update_effects), kept
 * by the screens that start and stop it beside UpdateManager. The tree holds no firmware image
 * nor a service that offers one, so nothing is checked while it runs.
 */
public class FWUpdate {
    /** Off until the user agrees in launchDialog: updating firmware rewrites the dongle. */
    private static final boolean DEFAULT_FW_UPDATE_VALUE = false;
    private Context _context;
    private Handler _handler;

    public FWUpdate(Context context, Handler handler) {
        _context = context;
        _handler = handler;
    }

    /** Drops whatever was posted for this owner; the owner calls it when it finishes. */
    public void stopService() {
        _handler.removeCallbacksAndMessages(null);
    }

    public static boolean isEnable(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Settings", 0);
        return settings.getBoolean(context.getString(R.string.auto_FW_update_effects),
                DEFAULT_FW_UPDATE_VALUE);
    }

    /**
     * With alertMessage, asks first and runs onAccepted (on handler) only on "update now";
     * without, runs it straight away.
     */
    public static void launchDialog(Activity activity, final Handler handler,
            boolean alertMessage, final Runnable onAccepted) {
        if (!alertMessage) {
            handler.post(onAccepted);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name) + " " + activity.getString(R.string.update))
                .setMessage(R.string.fw_update_msg)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.post(onAccepted);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
