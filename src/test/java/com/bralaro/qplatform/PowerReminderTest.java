/*
 * Attaches a QCase1 dongle and starts WatchService, then waits until ReusableUtil reports QCase1
 * as the last dongle. After that the test opens and leaves QPlatformActivity twice. Each time
 * exactly one power reminder must be posted: the first on a channel with a sound, the second,
 * after the power sound preference is turned off, on one without. The dongle is detached after
 * each test.
 */
package com.bralaro.qplatform;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.bralaro.service.WatchService;
import com.bralaro.ui.QPlatformActivity;
import com.elrevia.hardware.DeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.usb.QCase1StandIn;
import utils.ReusableUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The reminder to unplug the battery-draining QCase1 dongle, and its sound setting. */
@RunWith(RobolectricTestRunner.class)
public class PowerReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same dongle object is attached in the test and detached in unplug(), so the detach
     * matches the attach.
     */
    private final QCase1StandIn dongle = new QCase1StandIn("20160315000000005678", "ffeeddccbbaa99887766554433221100ffeeddcc");

    @After
    public void unplug() {
        dongle.detach(app);
    }

    @Test
    public void leavingTheHubRemindsWithTheSoundTheSettingGives() throws Exception {
        dongle.attach(app, true);
        // The watch service remembers which dongle was granted.
        Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        // The loop polls for up to 500 × 10 ms = 5 s. It idles the main looper so the service's
        // posted work can record the dongle.
        for (int i = 0; i < 500 && ReusableUtil.GetLastTimeDongle(app) != DeviceType.QCase1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(DeviceType.QCase1, ReusableUtil.GetLastTimeDongle(app));

        // With the sound preference at its default, the reminder's channel must have a sound.
        assertNotNull(leaveHub().getSound());
        // The settings page's power sound switch, turned off.
        app.getSharedPreferences("Settings", 0).edit().putBoolean(app.getString(R.string.power_notify_sound_effects), false).commit();
        assertNull(leaveHub().getSound());
    }

    /** Opens the hub and leaves it; returns the channel of the reminder that leaving posts. */
    private NotificationChannel leaveHub() {
        ActivityController<QPlatformActivity> hub = Robolectric.buildActivity(QPlatformActivity.class).setup();
        // Idling for one second lets delayed work from opening the hub run before notifications
        // are cleared.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing here means the count below covers only what leaving the hub posts.
        manager.cancelAll();
        hub.get().finish();
        // finish() comes before the lifecycle is run down, so the activity leaves as it would on a
        // real exit.
        hub.pause().stop().destroy();
        // Exactly one notification must result from leaving.
        assertEquals(1, shadowOf(manager).size());
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.power_consumption_remind), reminder.extras.getString(Notification.EXTRA_TITLE));
        return manager.getNotificationChannel(reminder.getChannelId());
    }
}
