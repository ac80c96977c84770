/*
 * Posts the battery reminder notification. On API 26 and above it first creates a notification
 * channel and builds on it; below that it builds without a channel and sets the sound on the
 * notification. So withSound acts through the channel on newer systems and through the builder's
 * defaults on older ones.
 */
package com.bralaro.qplatform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Status-bar notifications of the app. Each kind has one id, so a new one replaces the last.
 */
public class MessageNotificater {
    private static final int POWER_CONSUMPTION_ID = 1;
    /**
     * Two channel ids, because a channel's sound can't be changed once it exists, and a silent
     * reminder therefore needs a channel of its own.
     */
    private static final String CHANNEL_SOUND = "power_consumption";
    private static final String CHANNEL_SILENT = "power_consumption_silent";

    /**
     * Reminds that the plugged-in dongle drains the battery; with withSound the default
     * notification sound plays.
     */
    public static void issuePowerConsumptionNotification(Context context, int smallIcon,
            String title, String text, boolean withSound) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = withSound ? CHANNEL_SOUND : CHANNEL_SILENT;
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.power_consumption_remind),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (!withSound) {
                // A null sound makes the channel silent; it must be set before the channel is
                // created, since later changes are ignored.
                channel.setSound(null, null);
            }
            // Runs on every call: creating a channel that already exists leaves its settings in
            // place.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            if (withSound) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }
        // With auto-cancel set, tapping the notification removes it.
        builder.setSmallIcon(smallIcon).setContentTitle(title).setContentText(text)
                .setAutoCancel(true).setWhen(System.currentTimeMillis());
        manager.notify(POWER_CONSUMPTION_ID, builder.build());
    }
}
