package com.bralaro.applock;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.webservice.AccountServer;

import static com.bralaro.applock.LockTests.setTopApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String NOTES = "com.example.notes";
    private static final String HOME = "com.android.launcher";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();   // before the web-service callers fix their address
    }

    @Before
    public void newProcess() throws Exception {
        LockTests.newProcess();
        install(NOTES, "Notes");
    }

    /** In the hub's app-lock grid the user switches app lock on and taps an app; the next start of the lists keeps it locked. */
    @Test
    public void appChosenInTheGridStaysLocked() throws Exception {
        QPlatformActivity hub = Robolectric.buildActivity(QPlatformActivity.class).setup().get();
        Robolectric.buildService(WatchService.class).create();   // the hub starts it; it fills the app lists
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.ui_qplatform.applock_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        hub.findViewById(R.setting_applockgrid.switchenable).performClick();
        assertTrue(app.getSharedPreferences("Settings", 0).getBoolean(QConfig.QFeature.AppLock, false));
        GridView page = (GridView) ((ViewFlipper) hub.findViewById(R.setting_applockgrid.viewFlipper)).getChildAt(0);
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            if (NOTES.equals(((AppsModel) page.getAdapter().getItem(i)).getPackage_Name())) {
                page.performItemClick(page.getChildAt(i), i, i);
            }
        }
        assertEquals("lock", app.getSharedPreferences("BlackList", 0).getString(NOTES, ""));

        PackageMonitor._generalAppsModel = null;
        PackageMonitor.getInstance(app).init(app);
        assertTrue(find(PackageMonitor._generalAppsModel, NOTES)._isLocked);
    }

    /** A locked app in front brings up the lock; a timeout sends the user home, the password lets the app through. */
    @Test
    public void watchServiceLocksTheAppUntilItIsVerified() throws Exception {
        LockTests.logIn(app);
        app.getSharedPreferences("BlackList", 0).edit().putString(NOTES, "lock").commit();
        app.getSharedPreferences("Settings", 0).edit().putBoolean(QConfig.QFeature.AppLock, true).commit();
        setTopApp(app, HOME);
        ServiceController<WatchService> watching = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        WatchService watch = watching.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WatchService.class), watch.onBind(null));

        setTopApp(app, NOTES);
        Intent request = lockComesUp();
        assertEquals(NOTES, request.getStringExtra("BlockedApplicatonPackageName"));
        ApplockFragmentActivity lock = show(request);
        ShadowLooper.idleMainLooper(32, TimeUnit.SECONDS);   // the verification's time runs out
        finishes(lock);
        assertTrue(wentHome());
        setTopApp(app, HOME);

        setTopApp(app, NOTES);
        lock = show(lockComesUp());
        ((Gallery) lock.findViewById(R.verify_allverify.arc_icon)).setSelection(0, true);   // the password page
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((QEditText) lock.findViewById(R.verify_password.password)).getEditText().setText("secret1");
        lock.findViewById(R.verify_password.submit).performClick();
        finishes(lock);
        setTopApp(app, NOTES);
        assertNull(lockWithin(1000));

        // App lock switched off while the granted app is in front: leaving it and coming back shows no lock.
        app.getSharedPreferences("Settings", 0).edit().putBoolean(QConfig.QFeature.AppLock, false).commit();
        ShadowLooper.idleMainLooper();
        setTopApp(app, HOME);
        Thread.sleep(500);
        setTopApp(app, NOTES);
        assertNull(lockWithin(1000));

        // the system stops the service, which starts again: the stopped one hears no more broadcasts
        watching.destroy();
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).contains(BroadcastReceiveHandler.getInstance()));
    }

    /** Installs and removals reach every list, the recommended ones included. */
    @Test
    public void packageListsFollowInstallsAndRemovals() {
        PackageMonitor.getInstance(app).init(app);
        install("com.android.email", "Email");
        deliver(Intent.ACTION_PACKAGE_ADDED, "com.android.email");
        assertNotNull(find(PackageMonitor._recommendAppsModel, "com.android.email"));
        assertNotNull(find(PackageMonitor._generalAppsModel, NOTES));

        deliver(Intent.ACTION_PACKAGE_REMOVED, NOTES);
        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.android.email");
        assertNull(find(PackageMonitor._generalAppsModel, NOTES));
        assertNull(find(PackageMonitor._recommendAppsModel, "com.android.email"));
    }

    /** The lock activity comes to the front, as the system would show it. */
    private ApplockFragmentActivity show(Intent request) throws Exception {
        ApplockFragmentActivity lock = Robolectric.buildActivity(ApplockFragmentActivity.class, request).setup().get();
        setTopApp(app, app.getPackageName());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // WatchService's 300 ms polls before the lock came to the front started it again: one shows
        }
        return lock;
    }

    private static void finishes(final Activity activity) throws Exception {
        LockTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private boolean wentHome() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.hasCategory(Intent.CATEGORY_HOME)) return true;
        }
        return false;
    }

    /** WatchService's thread starts the lock within its poll. */
    private Intent lockComesUp() throws Exception {
        for (int i = 0; i < 50; i++) {
            Intent lock = lockWithin(100);
            if (lock != null) return lock;
        }
        throw new AssertionError("the app lock did not come up");
    }

    /** The last start of the app lock within that time, if any. */
    private Intent lockWithin(long ms) throws Exception {
        Thread.sleep(ms);
        ShadowLooper.idleMainLooper();
        Intent found = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ApplockFragmentActivity.class.getName())) {
                found = next;
            }
        }
        return found;
    }

    /**
     * The manifest's receiver gets the package broadcast as the system hands it over (Robolectric
     * registers manifest receivers without their data scheme, so a package: Uri would not match).
     */
    private void deliver(String action, String pkg) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(action))) {
            if (receiver instanceof PackageMonitor) {
                receiver.onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
                return;
            }
        }
        throw new AssertionError("no PackageMonitor for " + action);
    }

    private void install(String pkg, String label) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        launcher.activityInfo.nonLocalizedLabel = label;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private static AppsModel find(List<AppsModel> list, String pkg) {
        for (AppsModel model : list) {
            if (model.getPackage_Name().equals(pkg)) return model;
        }
        return null;
    }
}
