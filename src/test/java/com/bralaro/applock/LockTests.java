/*
 * Helpers the lock tests share. newProcess empties each listed manager's static self-typed field
 * and the general app list, so the statics start out as in a new process. logIn registers a new
 * account and logs it in through the web service calls, waiting on each task, then applies the
 * post-login step with the reply. setTopApp makes the shadow ActivityManager report a package as
 * the running task, and waitFor polls a condition while draining the main looper. A test that
 * wants a fresh process calls newProcess before logIn.
 */
package com.bralaro.applock;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.ReLockTimeManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.webservcie.ServiceCallerNoDialog;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import utils.LoginUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the lock tests share: a fresh process, a logged-in account, the app in front. */
public class LockTests {

    /** The managers and app lists are process statics: each test starts with the ones a new process has. */
    public static void newProcess() throws Exception {
        // Only static fields whose type is the class itself are cleared, which is each manager's
        // own instance slot; statics of other types, such as constants, are left alone.
        for (Class<?> c : new Class<?>[]{QAccountManager.class, QKeyManager.class, PasswordManager.class, SNManager.class,
                LocalLoginManager.class, AuthTimeoutManager.class, AuthModeManager.class, ReLockTimeManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    // setAccessible reaches private fields, and set(null, null) works because the
                    // field is static, so no instance is needed.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Only the general list is reset; other PackageMonitor lists, such as the fingerprint list
        // AppsModelTest reads, keep their contents.
        PackageMonitor._generalAppsModel = null;
    }

    /** A new account with password secret1, logged in as the login screens leave it. */
    public static void logIn(Context context) throws Exception {
        // The nanoTime suffix gives each call a different address, so a second logIn in the same
        // run does not register an address already used.
        String email = "lock" + System.nanoTime() + "@mail.example";
        // The registration reply is dropped; result is called only so the account exists before
        // the login call.
        result(ServiceCallerNoDialog.getInstance().email_registration(context, email, "nick", "secret1"));
        Map<String, Object> reply = result(ServiceCallerNoDialog.getInstance()
                .login_with_license(context, "", "", "", email, "secret1", "", "", ""));
        // The account id comes from the login reply; if the key is absent, toString throws
        // NullPointerException and the test fails here.
        LoginUtils.LoginAfter(reply, context, reply.get("login_account_id").toString(), "secret1");
    }

    public static void setTopApp(Context context, String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top activity's class name is the package plus ".Main"; only the package part is set
        // from the caller.
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        // setTasks replaces the shadow's task list with this single task, so this package is the
        // only running task reported.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Idles the main looper while worker threads and the bus bring the condition about. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so one that is already true costs no wait.
        // At most 1500 rounds of 10 ms make about 15 seconds, plus the looper work.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The condition is evaluated once more, so a timeout shows up as an assertion failure
        // rather than a silent return.
        assertTrue(condition.call());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(AsyncTask task) throws Exception {
        // get blocks for up to 60 seconds and throws TimeoutException past that. Idling afterwards
        // runs whatever the task posted to the main looper before its map is used.
        Map<String, Object> map = (Map<String, Object>) task.get(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return map;
    }
}
