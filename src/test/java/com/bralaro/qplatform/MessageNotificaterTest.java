/*
 * Creates PowerAlarmActivity, running only its onCreate, and checks what that alone posts. There
 * must be exactly one notification, its title and text must be the power consumption strings, and
 * the channel it uses must have no sound.
 */
package com.bralaro.qplatform;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificaterTest {

    /** The power alarm screen posts the drain reminder, silently. */
    @Test
    public void powerAlarmPostsSilentReminder() {
        Context app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate and not the full lifecycle, so the reminder has to be posted
        // during creation.
        Robolectric.buildActivity(PowerAlarmActivity.class).create();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Exactly one notification is expected, so creating the screen must not post a second or
        // duplicate one.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.power_consumption_remind),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.power_consumption_msg),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel is found through the notification's own channel id. A null sound on it is
        // what makes the reminder silent.
        assertNull(manager.getNotificationChannel(notification.getChannelId()).getSound());
    }
}
