/*
 * Follows the screen lock from the hub to unlocking. The test logs in, puts the launcher on top,
 * opens QPlatformActivity and builds the services it starts. It then makes and ends a call while
 * the lock is off, turns the lock on and grants device admin. After that it turns the screen off
 * and on and expects the lock overlay. A wrong password must leave the lock up with an error, and
 * the right one must remove the UI and finish ScreenLock. follow() and started() take starts from
 * Robolectric's queues of started services and activities and build the matching component.
 * LockTests supplies the process reset, login, top-app and waiting helpers.
 */
package com.bralaro.screenlock.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Gallery;

import com.bralaro.qplatform.DeviceAdmin;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.qplatform.RequestAddAdministratorActivity;
import com.bralaro.service.WatchService;
import com.bralaro.ui.QPlatformActivity;
import com.bralaro.ui.component.QEditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.webservice.AccountServer;

import static com.bralaro.applock.LockTests.setTopApp;
import static com.bralaro.applock.LockTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();   // before the web-service callers fix their address
    }

    @Before
    public void newProcess() throws Exception {
        // Each test begins as if in a fresh process, so state from another lock test does not
        // carry over.
        com.bralaro.applock.LockTests.newProcess();
    }

    /** The hub turns the lock on (device admin granted); screen off and on shows it; only the right password lifts it. */
    @Test
    public void lockTurnedOnFromTheHubComesUpAfterScreenOffAndYieldsToThePassword() throws Exception {
        com.bralaro.applock.LockTests.logIn(app);
        // The launcher is set as the foreground app while the lock is being set up.
        setTopApp(app, "com.android.launcher");
        QPlatformActivity hub = Robolectric.buildActivity(QPlatformActivity.class).setup().get();
        // Robolectric only records service starts, so the services the hub asks for are built and
        // started here, in the order the test expects them.
        follow(WatchService.class);
        follow(ScreenLockService.class);
        // Idling for one second lets the services' posted start-up work run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // a call made and ended while the lock is still off
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        hub.findViewById(R.ui_qplatform.screenlock_btn).performClick();
        // The positive button of the confirmation dialog that the lock button brings up is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ScreenLock and the admin request activity are built from the intent that was actually
        // started, so they receive its extras.
        RequestAddAdministratorActivity ask = Robolectric.buildActivity(RequestAddAdministratorActivity.class,
                started(RequestAddAdministratorActivity.class.getName())).setup().get();
        Intent addAdmin = shadowOf(ask).getNextStartedActivity();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is made active before the result arrives, so any check of the active admin
        // during the OK result sees it granted.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));   // the user grants it
        shadowOf(ask).receiveResult(addAdmin, Activity.RESULT_OK, null);
        // The test waits until the ScreenLock feature flag is saved in Settings.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences("Settings", 0).getBoolean(QConfig.QFeature.ScreenLock, false);
            }
        });
        // Turning the lock on must not show it yet.
        assertNull(overlay());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Turning the screen off must start ScreenLock, which in turn starts ScreenLockUIService.
        ScreenLock lock = Robolectric.buildActivity(ScreenLock.class, started(ScreenLock.class.getName())).setup().get();
        follow(ScreenLockUIService.class);
        // The overlay must appear once the screen comes back on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        View overlay = overlay();
        assertNotNull("no lock on screen", overlay);

        ((Gallery) overlay.findViewById(R.screenlock.arc_icon)).setSelection(2, true);   // the password page
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        EditText password = ((QEditText) overlay.findViewById(R.verify_password.password)).getEditText();
        password.setText("wrong1");
        overlay.findViewById(R.verify_password.submit).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A wrong password sets an error on the field, and the lock UI and activity stay up.
        assertNotNull(password.getError());
        assertTrue(ScreenLockUI.getInstance().hasUI());
        assertFalse(lock.isFinishing());

        // This is the password the logged-in account is expected to have.
        password.setText("secret1");
        overlay.findViewById(R.verify_password.submit).performClick();
        // The test waits until the lock UI reports it has no UI.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ScreenLockUI.getInstance().hasUI();
            }
        });
        assertTrue(lock.isFinishing());
        assertNull(overlay());
    }

    /** The lock window the UI service put up, if any. */
    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view added to the window manager is searched for the lock's view pager; the first
        // match is the overlay.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.screenlock.viewpager) != null) return v;
        }
        return null;
    }

    /** Creates and starts, as the system would, the service of that class that was asked for. */
    private <T extends Service> T follow(Class<T> cls) throws Exception {
        // The loop polls up to 500 times, sleeping 10 ms when nothing is queued. Each queued start
        // that does not match is taken off the queue and dropped, so a later call cannot find it.
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            } else if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildService(cls, next).create().startCommand(0, 1).get();
            }
        }
        // Reached when no matching start came within the polls.
        throw new AssertionError(cls + " was not started");
    }

    /** Waits for a start of that activity (a worker thread may make it). */
    private Intent started(String className) throws Exception {
        // Works like follow() but for activity starts, and returns the intent instead of building
        // the activity. Non-matching starts are dropped the same way.
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            } else if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(className + " was not started");
    }
}
