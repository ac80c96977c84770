/*
 * Runs each account job through the real screens against AccountServer, which is started once for
 * the class: registering by mobile or e-mail, logging in, refusing bad input, changing the
 * password, logging out and binding a scanner. Before each test, the manager singletons, broadcast
 * observers and registration holder are cleared. The activity field holds the current screen;
 * follow replaces it with each newly started one, and every view lookup goes through it. Web calls
 * finish on other threads, so await polls a Check while it runs the main looper, and fails after
 * 30 seconds.
 */
package com.bralaro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.register.TmpRegisterInfo;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCaller;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.usb.QCase1StandIn;
import standin.webservice.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the program's start through the app's own screens, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PASSWORD = "secret1";
    /**
     * SERIAL is attached in registerWithMobile and OTHER_SERIAL in scannerIsBoundOnReachingTheHub.
     */
    private static final String SERIAL = "20160315000000001234", OTHER_SERIAL = "20160315000000005678";
    private static final String DEVICE_ID = "ffeeddccbbaa99887766554433221100ffeeddcc";
    /**
     * The screen under test; start and follow replace it, and view, type and click always act on
     * it.
     */
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is shared by every test. Each test makes accounts with nanoTime-based names,
        // so repeated runs ask for new addresses and numbers.
        AccountServer.start();
    }

    /** Each test runs as a new process would: the singletons and the registration holder start empty. */
    @Before
    public void newProcess() throws Exception {
        // For each listed manager, every static field whose type is the class itself is set to
        // null. That drops the instance held there. The null receiver is allowed because the field
        // is static.
        for (Class<?> c : new Class<?>[]{QAccountManager.class, QKeyManager.class, PasswordManager.class, SNManager.class,
                LocalLoginManager.class, AuthTimeoutManager.class, AuthModeManager.class, QDeviceManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        QDeviceManager.CleanDeviceInMemoryData();
        // _observers is a static collection reached by reflection. Clearing it stops observers
        // registered during an earlier test from receiving broadcasts.
        Field observers = BroadcastReceiveHandler.class.getDeclaredField("_observers");
        observers.setAccessible(true);
        ((Collection<?>) observers.get(null)).clear();
        TmpRegisterInfo.mobile = null;
        TmpRegisterInfo.email = "";
        TmpRegisterInfo.activeCode = "";
    }

    /** With a scanner attached, it is bound to the new account before the biometric chooser opens. */
    @Test
    public void registerWithMobile() {
        QCase1StandIn scanner = new QCase1StandIn(SERIAL, DEVICE_ID);
        // The scanner is attached before the program starts, so registration can bind it to the
        // new account.
        scanner.attach(RuntimeEnvironment.getApplication(), true);
        start();
        click(R.register_or_login_selector.btn_register);
        click(R.register_selector.btn_reg_mobile);
        pickCountryCode(R.register_set_mobile.edit_country_code, "Taiwan");
        // A national number of "9" plus nanoTime modulo 100000000; for example, a remainder of
        // 12345678 gives 912345678. It is typed with a leading 0, and the expected ID is "886"
        // plus the number, so the Taiwan entry must supply 886 and the 0 must be dropped.
        String number = "9" + (System.nanoTime() % 100000000);
        type(R.register_set_mobile.edit_mobile, "0" + number);
        ((CheckBox) view(R.register_set_mobile.chb_argee)).setChecked(true);
        click(R.register_set_mobile.btn_next);
        // the user types the activation code the server sent
        await(R.register_set_active_code.edit_enter_verfy_code);
        // Read only once the code field is shown. By then the app has stored the server's code in
        // TmpRegisterInfo.
        type(R.register_set_active_code.edit_enter_verfy_code, TmpRegisterInfo.activeCode);
        click(R.register_set_active_code.btn_next);
        await(R.register_set_password.edit_password);
        type(R.register_set_password.edit_password, PASSWORD);
        type(R.register_set_password.edit_confirm_password, PASSWORD);
        click(R.register_set_password.btn_next);
        await(R.register_enrol_selector.but_facial);
        // The binding is already stored when the biometric chooser appears.
        assertTrue(SNManager.findSNManager(activity, "").verify(SERIAL));
        click(R.register_enrol_selector.btn_next);
        follow(QPlatformActivity.class);
        assertNotNull(view(R.ui_qplatform.password_btn));
        // The hub's ID line must show the country code followed by the number without its leading
        // 0.
        assertEquals("ID:886" + number, text(R.qplatform_activity.idTextView));
        scanner.detach(activity);
    }

    @Test
    public void registerWithEmail() {
        start();
        click(R.register_or_login_selector.btn_register);
        click(R.register_selector.btn_reg_email);
        // nanoTime makes the address new for this run.
        String email = "reg" + System.nanoTime() + "@mail.example";
        type(R.register_set_email.edit_email, email);
        type(R.register_set_email.edit_password, PASSWORD);
        type(R.register_set_email.edit_confirm_password, PASSWORD);
        ((CheckBox) view(R.register_set_email.chb_argee)).setChecked(true);
        click(R.register_set_email.btn_next);
        await(R.register_email_finish.reg_email);
        assertEquals(email, text(R.register_email_finish.reg_email));
        click(R.register_email_finish.btn_ok);
        // OK on the finish page closes the activity instead of starting another.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logInWithEmail() {
        String email = emailAccount();
        logIn(email, PASSWORD);
        follow(QPlatformActivity.class);
        assertEquals("ID:" + email, text(R.qplatform_activity.idTextView));
        // emailAccount registered the part before "@" as the nick name, and the hub shows it as
        // the user name.
        assertEquals(email.split("@")[0], text(R.qplatform_activity.userNametextView));
    }

    @Test
    public void logInWithMobile() throws Exception {
        String number = "9" + (System.nanoTime() % 100000000);
        String mobile = "886" + number;
        // Registers the mobile account directly through ServiceCaller. check_register_info returns
        // active_code, check_active_code turns that into an apply_id, and activation sets the
        // password. result waits for each call in turn.
        Map<String, Object> map = result(ServiceCaller.getInstance().check_register_info(RuntimeEnvironment.getApplication(), mobile));
        map = result(ServiceCaller.getInstance().check_active_code(RuntimeEnvironment.getApplication(), mobile, map.get("active_code").toString()));
        result(ServiceCaller.getInstance().activation(RuntimeEnvironment.getApplication(), map.get("apply_id").toString(), mobile, PASSWORD, "", ""));

        start();
        click(R.register_or_login_selector.btn_login);
        pickCountryCode(R.login_mobile_password.country_code, "Taiwan");
        type(R.login_mobile_password.phone_number, "0" + number);
        type(R.login_mobile_password.password, PASSWORD);
        click(R.login_mobile_password.login);
        follow(QPlatformActivity.class);
        assertEquals("ID:" + mobile, text(R.qplatform_activity.idTextView));
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        String email = emailAccount();
        start();
        click(R.register_or_login_selector.btn_login);
        ((ViewPager) view(R.login_selector.viewpager)).setCurrentItem(0);
        idle();
        type(R.login_email_password.email, email);
        // The password is left empty. The login click must only turn the password hint red, and
        // the latest dialog must be the same object as before, which shows that no dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.login_email_password.login);
        assertEquals(Color.RED, ((QEditText) view(R.login_email_password.password)).getEditText().getCurrentHintTextColor());
        assertSame("nothing is sent", before, ShadowDialog.getLatestDialog());

        type(R.login_email_password.password, "wrong1");
        click(R.login_email_password.login);
        // A wrong password gets the server's refusal dialog, and no account is logged in.
        AlertDialog dialog = awaitDialog();
        assertEquals("incorrect account or password", shadowOf(dialog).getMessage().toString());
        assertFalse(QAccountManager.getInstance(activity).isHasLoginAccount());
    }

    @Test
    public void changePassword() {
        String email = emailAccount();
        hub(email);
        click(R.ui_qplatform.password_btn);
        type(R.enrol_settingpassword.old_password, PASSWORD);
        type(R.enrol_settingpassword.new_password, "secret2");
        // The confirmation differs from the new password, so the message view reports the mismatch
        // and nothing is sent.
        type(R.enrol_settingpassword.confirm_password, "secret3");
        click(R.enrol_settingpassword.ok);
        assertEquals(activity.getString(R.string.passwords_do_not_match), text(R.enrol_settingpassword.textViewMessage));

        type(R.enrol_settingpassword.new_password, "secret2");
        type(R.enrol_settingpassword.confirm_password, "secret2");
        click(R.enrol_settingpassword.ok);
        // The hub button shows again once the change is accepted, and the new password then
        // verifies.
        await(R.ui_qplatform.password_btn);
        assertTrue(PasswordManager.findPasswordManager(activity, "").verify("secret2"));
    }

    @Test
    public void logOutFromTheDrawer() {
        hub(emailAccount());
        // The drawer's reset button leads to the same logout dialog as the Settings row below.
        click(R.qplatform_activity.reset_btn);
        confirmLogout();
    }

    @Test
    public void logOutFromSettings() {
        hub(emailAccount());
        click(R.ui_qplatform.setting_btn);
        click(R.settings.log_out_layout);
        confirmLogout();
    }

    @Test
    public void scannerIsBoundOnReachingTheHub() {
        String email = emailAccount();
        logIn(email, PASSWORD);
        QCase1StandIn scanner = new QCase1StandIn(OTHER_SERIAL, DEVICE_ID);
        // The scanner is attached after login but before the hub is followed, so binding happens
        // on reaching the hub.
        scanner.attach(activity, true);
        follow(QPlatformActivity.class);
        final String expected = activity.getString(R.string.device_binding_success);
        // The binding success toast is the sign that the bind finished, after which the new serial
        // must verify.
        await(new Check() {
            public boolean done() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(SNManager.findSNManager(activity, "").verify(OTHER_SERIAL));
        scanner.detach(activity);
    }

    // ---- the steps the tests share

    /** The program's start (MainActivity), past the splash and the licence, to the register-or-login page. */
    private void start() {
        // setup() takes MainActivity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1500 ms carries the clock past the splash, so the licence page's Allow button can be
        // found.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(R.ui_license.btn_allow);
    }

    /** Logs in on the e-mail page of the login screen. */
    private void logIn(String email, String password) {
        start();
        click(R.register_or_login_selector.btn_login);
        ((ViewPager) view(R.login_selector.viewpager)).setCurrentItem(0);
        idle();
        type(R.login_email_password.email, email);
        type(R.login_email_password.password, password);
        click(R.login_email_password.login);
    }

    private void hub(String email) {
        logIn(email, PASSWORD);
        follow(QPlatformActivity.class);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);   // the hub ignores taps closer than 600 ms
    }

    private void confirmLogout() {
        // Confirming logs the account out, starts MainActivity again and finishes the current
        // screen.
        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.are_you_sure_to_log_out), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(QAccountManager.getInstance(activity).isHasLoginAccount());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** A new e-mail account on the service (its nick name is the part before "@"). */
    private String emailAccount() {
        String email = "user" + System.nanoTime() + "@mail.example";
        try {
            // The nick name is the part of the address before "@".
            Map<String, Object> map = result(ServiceCaller.getInstance().email_registration(RuntimeEnvironment.getApplication(), email, email.split("@")[0], PASSWORD));
            assertTrue(String.valueOf(map), ServiceCaller.getInstance().isSuccess(map));
        } catch (Exception e) {
            // Checked failures become AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
        return email;
    }

    /** Taps the country-code field, searches the list and taps the country. */
    private void pickCountryCode(int field, String country) {
        View edit = ((QEditText) view(field)).getEditText();
        // The country chooser is opened by a touch down and touch up at (1,1) on the inner
        // EditText, not by performClick.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        ((TextView) view(R.selectCountryCodeFragment.SearchText)).setText(country);
        idle();
        ListView list = (ListView) view(R.selectCountryCodeFragment.listView);
        // populateItems makes the ListView create its item views, which
        // clickFirstItemContainingText needs in order to find the country's text.
        shadowOf(list).populateItems();
        shadowOf(list).clickFirstItemContainingText(country);
        idle();
    }

    /** Waits for the activity the current one started, and starts it as the system would. */
    private void follow(final Class<? extends Activity> cls) {
        // A one-element array lets the anonymous Check hand the intent back out.
        final Intent[] next = new Intent[1];
        await(new Check() {
            public boolean done() {
                // getNextStartedActivity removes the intent it returns, so the intent is kept here
                // instead of being asked for a second time.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // Robolectric records the start without running it, so the started activity is built with
        // the same intent, and the next steps act on it.
        activity = Robolectric.buildActivity(cls, next[0]).setup().get();
        idle();
    }

    private View view(int id) {
        View v = activity.findViewById(id);
        // The failure message names the missing view's resource.
        assertNotNull("no view " + activity.getResources().getResourceName(id), v);
        return v;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        View v = view(id);
        (v instanceof QEditText ? ((QEditText) v).getEditText() : (TextView) v).setText(text);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a tap that nothing handles
        // fails here.
        assertTrue(view(id).performClick());
        idle();
    }

    /** Runs the main looper a frame on, so that the screens lay out (the pagers fill their pages then). */
    private static void idle() {
        // 50 ms of the main looper's clock.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private void await(final int id) {
        await(new Check() {
            public boolean done() {
                View v = activity.findViewById(id);
                // isShown requires the view and all its ancestors to be visible, so a view that is
                // only inflated on a hidden page does not end the wait.
                return v != null && v.isShown();
            }
        });
    }

    private AlertDialog awaitDialog() {
        await(new Check() {
            public boolean done() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog too, so it is skipped: the wait is for the
                // answer dialog, not the one shown while a call runs.
                return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private interface Check {
        boolean done();
    }

    /** The web calls run on their own threads: runs the main looper until the check holds. */
    private static void await(Check check) {
        // The deadline is 30 seconds of wall time. Each round sleeps 20 ms, then advances the
        // looper by 50 ms, so a check that never holds fails after at most about 1500 rounds.
        long end = System.currentTimeMillis() + 30000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private static Map<String, Object> result(android.os.AsyncTask task) throws Exception {
        // get waits up to 60 s for the task's background result. Idling the main looper afterwards
        // lets the work the task posted back, such as onPostExecute, run before the map is used.
        Map<String, Object> map = (Map<String, Object>) task.get(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return map;
    }
}
