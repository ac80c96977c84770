package com.bralaro.webservcie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.bralaro.control.login.PasswordLoginControl;
import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.manager.UpdateManager;
import com.bralaro.ui.Screens;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.webservice.AccountServer;
import utils.LoginUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's web-service callers against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Used with nanoTime to keep addresses new across tests, since the server keeps its accounts
     * for the whole class.
     */
    private static int serial = 0;
    /**
     * ServiceCaller's singleton, fetched once per test instance.
     */
    private final ServiceCallerBase caller = ServiceCaller.getInstance();
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    /** The managers are process singletons: each test starts with the ones a new process makes. */
    @Before
    public void setUp() throws Exception {
        Screens.resetSingletons(QAccountManager.class, QKeyManager.class, PasswordManager.class, SNManager.class, LocalLoginManager.class, AuthTimeoutManager.class, AuthModeManager.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void registerByMobileThenLogIn() throws Exception {
        // "88691" plus nanoTime modulo 10,000,000; a nanoTime ending 1234567 gives 886911234567.
        // Leading zeros of the remainder are dropped, so the length can vary.
        String mobile = "88691" + System.nanoTime() % 10000000;
        // The first check for an unused number must succeed and carries the active_code.
        Map<String, Object> map = result(caller.check_register_info(activity, mobile));
        assertTrue(caller.isSuccess(map));
        String activeCode = map.get("active_code").toString();
        // Prefixing "x" makes a wrong code, which must be refused.
        assertFalse(caller.isSuccess(result(caller.check_active_code(activity, mobile, "x" + activeCode))));
        map = result(caller.check_active_code(activity, mobile, activeCode));
        assertTrue(caller.isSuccess(map));
        // Activation uses the apply_id returned with the accepted code.
        assertTrue(caller.isSuccess(result(caller.activation(activity, map.get("apply_id").toString(), mobile, "secret1", "", ""))));
        // Once activated, the same number must fail the registration check.
        assertFalse(caller.isSuccess(result(caller.check_register_info(activity, mobile))));

        // After logIn the account manager must hold the returned id and the mobile number.
        String id = logIn(mobile, "secret1");
        QAccountManager account = QAccountManager.getInstance(activity);
        assertTrue(account.isBralaRoUser());
        assertEquals(id, account.getLoginAccountId());
        assertEquals(mobile, account.getMobile());
    }

    @Test
    public void registerByEmailThenLogIn() throws Exception {
        String email = "user" + (++serial) + System.nanoTime() + "@mail.example";
        assertTrue(caller.isSuccess(result(caller.email_registration(activity, email, "nick", "secret1"))));
        // A second registration with the same address must fail, whatever the nick and password.
        assertFalse(caller.isSuccess(result(caller.email_registration(activity, email, "other", "secret2"))));

        logIn(email, "secret1");
        assertEquals(email, QAccountManager.getInstance(activity).getEmail());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String email = register();
        // login, not logIn, so nothing is stored on the device; the refusal must name
        // login_with_license and carry a non-empty message.
        Map<String, Object> map = login(email, "wrong1");
        assertFalse(caller.isSuccess(map));
        assertEquals("login_with_license", caller.getMethodName(map));
        assertFalse(caller.getMsg(map).isEmpty());
        assertFalse(QAccountManager.getInstance(activity).isHasLoginAccount());
    }

    @Test
    public void changePasswordRenewsTheOfflineKey() throws Exception {
        String email = register();
        String id = logIn(email, "secret1");
        // The wrong current password must be refused; the right one returns the new offline_key.
        assertFalse(caller.isSuccess(result(caller.change_password(activity, "", "", "", "", id, "wrong1", "secret2"))));
        Map<String, Object> map = result(caller.change_password(activity, "", "", "", "", id, "secret1", "secret2"));
        assertTrue(caller.isSuccess(map));

        // as EnrolPassword keeps the reply
        PasswordManager passwords = PasswordManager.findPasswordManager(activity, "");
        // With the new key saved, PasswordManager must accept secret2 and reject secret1, and the
        // service must refuse a login with secret1.
        passwords.saveSecureToken((String) map.get("offline_key"));
        assertTrue(passwords.verify("secret2"));
        assertFalse(passwords.verify("secret1"));
        assertFalse(caller.isSuccess(login(email, "secret1")));
    }

    @Test
    public void profileFillsTheAccount() throws Exception {
        String email = register();
        String id = logIn(email, "secret1");
        Map<String, Object> map = result(caller.get_profile(activity, "", "", "", "", id));
        assertTrue(caller.isSuccess(map));
        // getProfileAfter stores the reply in the account; "nick" is the nick name register()
        // used.
        LoginUtils.getProfileAfter(activity, map);
        assertEquals("nick", QAccountManager.getInstance(activity).getNickName());
    }

    @Test
    public void boundSerialComesBackWithTheNextLogin() throws Exception {
        String email = register();
        String id = logIn(email, "secret1");
        String sn = "SN" + System.nanoTime();
        QKeyManager keys = QKeyManager.getInstance(activity);
        // The status check must succeed for a serial not yet bound.
        assertTrue(caller.isSuccess(result(caller.check_device_status(activity, "", sn, "", "", id))));
        // Binding needs the account password; the key strings come from QKeyManager.
        assertFalse(caller.isSuccess(result(caller.binding_device(activity, "", sn, "", "", id, "wrong1",
                keys.getPublicKeyString(), keys.getPrivateKeyString()))));
        assertTrue(caller.isSuccess(result(caller.binding_device(activity, "", sn, "", "", id, "secret1",
                keys.getPublicKeyString(), keys.getPrivateKeyString()))));

        // A second account logs in on the same device.
        String other = logIn(register(), "secret1");
        // For the other account the bound serial's status check must fail.
        assertFalse(caller.isSuccess(result(caller.check_device_status(activity, "", sn, "", "", other))));
        // Logging back in as the first account must put the bound serial in SNManager's list for
        // that id.
        logIn(email, "secret1");
        assertTrue(SNManager.findSNManager(activity, id).getDeviceSNList().contains(sn));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String id = logIn(register(), "secret1");
        // setLogout clears the local login, and the service must then refuse a profile request for
        // the old id.
        QAccountManager.getInstance(activity).setLogout();
        assertFalse(QAccountManager.getInstance(activity).isHasLoginAccount());
        assertFalse(caller.isSuccess(result(caller.get_profile(activity, "", "", "", "", id))));
    }

    @Test
    public void versionCheckOnWifiFindsTheInstalledVersionNewest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network: type TYPE_WIFI, subtype 0, available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UpdateManager.launchUpdateProcedure(activity, new Handler(), true);
        // Polls up to 1500 times, 20 ms apart (about 30 s), idling the main looper each time, and
        // stops at the first toast.
        for (int i = 0; i < 1500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The toast must be the the_newest_version string.
        assertEquals(activity.getString(R.string.the_newest_version), ShadowToast.getTextOfLatestToast());
    }

    /** A new e-mail account with password secret1 and nick name "nick". */
    private String register() throws Exception {
        // The counter and nanoTime keep each address new across tests and runs.
        String email = "user" + (++serial) + System.nanoTime() + "@mail.example";
        assertTrue(caller.isSuccess(result(caller.email_registration(activity, email, "nick", "secret1"))));
        return email;
    }

    /** Logs in as the login screens do, and returns the account id. */
    private String logIn(String login, String password) throws Exception {
        Map<String, Object> map = login(login, password);
        assertTrue(String.valueOf(map), caller.isSuccess(map));
        // The reply's login_account_id is the account id passed to LoginAfter and returned.
        String id = map.get("login_account_id").toString();
        LoginUtils.LoginAfter(map, activity, id, password);
        return id;
    }

    /** The reply to PasswordLoginControl.sendtoLogin, as the result broadcast brings it. */
    private Map<String, Object> login(String login, String password) throws Exception {
        // One-element array, because the anonymous observer cannot assign a local variable.
        final Object[] got = new Object[1];
        Observer observer = new Observer() {
            @Override
            public void update(Object message) {
                Intent intent = (Intent) message;
                // Any service result is taken whatever its method, so a result broadcast during
                // the wait is returned as the login reply.
                if (intent.getAction().equals("ACTION_WEB_SERVICE_RESULT")) {
                    got[0] = ServiceCaller.getResult(intent);
                }
            }
        };
        BroadcastReceiveHandler.getInstance().register(observer);
        new PasswordLoginControl(activity).sendtoLogin(login, password);
        // Polls up to 1500 times, 20 ms apart, idling the main looper each time so the broadcast
        // is delivered.
        for (int i = 0; i < 1500 && got[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Unregistered before the assertion, so a missing reply leaves no observer in the shared
        // handler.
        BroadcastReceiveHandler.getInstance().unregister(observer);
        assertNotNull("no login result", got[0]);
        return (Map<String, Object>) got[0];
    }

    private static Map<String, Object> result(AsyncTask task) throws Exception {
        // Waits up to 60 s; get throws TimeoutException if the task has not finished by then.
        Map<String, Object> map = (Map<String, Object>) task.get(60, TimeUnit.SECONDS);
        // The task's onPostExecute is posted to the main looper, so idling it makes the caller's
        // follow-up work run before the test continues.
        ShadowLooper.idleMainLooper();
        return map;
    }
}
