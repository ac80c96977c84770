/*
 * Robolectric tests of QService commands issued by a calling app through Assistant. Each test
 * resets the singletons, binds QService in process and sets up Assistant. call submits the
 * caller's job to a single-thread executor, and the test thread loops: it idles the main looper,
 * builds each QLib screen the service starts, and hands it to a User that fills it in. Optionally
 * it also runs a Runnable every hundred rounds, for example plugging the scanner in and out.
 * Helpers register accounts with AccountServer, log in through PasswordLoginControl and list
 * devices, and tearDown destroys screens, releases Assistant and detaches the scanner.
 */
package com.bralaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bralaro.control.login.PasswordLoginControl;
import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.ui.Screens;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;
import com.bralaro.ui.login.LoginEmailPassword;
import com.bralaro.ui.verify.VerifyPassword;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.Recognition.LicensedVelmeBexFaceSDK;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.usb.FingerImages;
import standin.usb.Q360StandIn;
import standin.usb.QCase1StandIn;
import standin.webservice.AccountServer;
import utils.LoginUtils;

/**
 * Another app's calls into QService through the client library (Assistant over ServiceClient),
 * each answered through IQServiceNotify. The calling app's calls run on their own thread while
 * the test thread plays the system: it runs the main looper and starts the screens QService opens.
 */
@RunWith(RobolectricTestRunner.class)
public class QServiceJobsTest {
    /**
     * The scanner's serial is used when attaching it, when binding it to the account, and in the
     * attach assertion.
     */
    private static final String SERIAL = "20160315000000004321";
    private static final String DEVICE_ID = "00112233445566778899aabbccddeeff00112233";
    /**
     * Static, so it keeps counting across tests. Together with nanoTime it keeps registered e-mail
     * addresses unique.
     */
    private static int serial = 0;
    /**
     * Runs the caller's blocking calls so the test thread is free to run the main looper and start
     * screens.
     */
    private final ExecutorService callingApp = Executors.newSingleThreadExecutor();
    private Application app;
    private Assistant assistant;
    /**
     * Set only by logInWithTheScanner or plugging; tearDown detaches it only when it is non-null.
     */
    private QCase1StandIn scanner;
    /**
     * Every screen that call builds is kept here so tearDown can destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /** What the user does on a screen that QService opened. */
    private interface User {
        /**
         * Called on the test thread once the screen is set up and the main looper has been idled.
         */
        void on(FragmentActivity screen);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The account server is started once for the whole class and shared by every test.
        AccountServer.start();
    }

    /** A new process each test: the singletons start empty, QService is bound and the caller set up. */
    @Before
    public void setUp() throws Exception {
        // Clears the state these classes keep between tests, and QDeviceManager's in-memory data
        // is cleared on the next line, so each test starts as a fresh process would.
        Screens.resetSingletons(Assistant.class, BiometricsDeviceManager.class, QAccountManager.class, QKeyManager.class, PasswordManager.class, SNManager.class, LocalLoginManager.class, AuthTimeoutManager.class, AuthModeManager.class);
        QDeviceManager.CleanDeviceInMemoryData();
        app = RuntimeEnvironment.getApplication();
        QService service = Robolectric.buildService(QService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(ServiceClient.appName, QService.class.getName()), service.onBind(new Intent()));
        assistant = Assistant.getInstance(app);
        // Setup runs on the caller's thread. With a null User, a screen opened here would end in a
        // NullPointerException in call.
        assertEquals(ErrorCode.NoError, call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                // the account service refuses every SDK licence; the calls below work without one
                return assistant.setup("CALLER-SDK-LICENCE");
            }
        }, null));
    }

    @After
    public void tearDown() {
        // Screens are destroyed before Assistant is released.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        assistant.release();
        callingApp.shutdownNow();
        // The device manager is released before the scanner goes away.
        if (scanner != null) {
            QDeviceManager.getInstance(app).release();
            scanner.detach(app);
        }
    }

    @Test
    public void verifyOpensThePasswordScreenAndTheUserIsVerified() throws Exception {
        // Logs in with the same password register uses.
        logIn(register(), "secret1");
        final BiometricsDevice passcode = device(BiometricsDeviceType.Passcode, DeviceModel.Builtin);
        ErrorCode result = call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return assistant.verify(passcode);
            }
        }, new User() {
            public void on(FragmentActivity screen) {
                // The password entered must match the one given at registration, or the command
                // would not answer NoError.
                View page = page(screen, VerifyPassword.class);
                ((QEditText) page.findViewById(R.verify_password.password)).getEditText().setText("secret1");
                page.findViewById(R.verify_password.submit).performClick();
            }
        });
        assertEquals(ErrorCode.NoError, result);
    }

    @Test
    public void loginFromTheCallingAppLogsTheUserIn() throws Exception {
        final String email = register();
        assertFalse(assistant.isLogin());
        ErrorCode result = call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return assistant.login();
            }
        }, new User() {
            public void on(FragmentActivity screen) {
                // swipes to the first method, e-mail and password
                ((ViewPager) screen.findViewById(R.login_selector.viewpager)).setCurrentItem(0);
                // Idling lets the pager attach the page's view, which page requires to be
                // non-null.
                shadowOf(Looper.getMainLooper()).idle();
                View page = page(screen, LoginEmailPassword.class);
                ((QEditText) page.findViewById(R.login_email_password.email)).getEditText().setText(email);
                ((QEditText) page.findViewById(R.login_email_password.password)).getEditText().setText("secret1");
                page.findViewById(R.login_email_password.login).performClick();
            }
        });
        assertEquals(ErrorCode.NoError, result);
        assertTrue(assistant.isLogin());
        assertEquals(email, QAccountManager.getInstance(app).getEmail());
    }

    @Test
    public void enrolAFingerprintOnTheScanner() throws Exception {
        logInWithTheScanner();
        // Five swipes of the same image are queued on the scanner before the command, so enrolment
        // finds them waiting.
        byte[] finger = FingerImages.finger(3, 128, 160);
        for (int i = 0; i < 5; i++)
            scanner.swipe(finger);
        final BiometricsDevice dongle = device(BiometricsDeviceType.Fingerprint, DeviceModel.PrivacQ1);
        ErrorCode result = call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return assistant.enroll(dongle);
            }
        }, new User() {
            public void on(FragmentActivity screen) {
                // the user swipes: the swipes are queued on the scanner
            }
        });
        assertEquals(ErrorCode.NoError, result);
        // Exactly one finger is stored after the enrolment.
        assertEquals(1, QDeviceManager.getInstance(app).getFingerLength(true));
    }

    @Test
    public void theSecondScannerModelTakesTheFingerprintCommands() throws Exception {
        Q360StandIn q360 = new Q360StandIn();
        q360.attach(app, true);
        // The finally block detaches the device even when the assertion fails.
        try {
            final BiometricsDevice dongle = device(BiometricsDeviceType.Fingerprint, DeviceModel.PrivacQ2);
            assertEquals("answered, before any screen, as for the first model", ErrorCode.NoLogin, call(new Callable<ErrorCode>() {
                public ErrorCode call() {
                    return assistant.verify(dongle);
                }
            }, null));
        } finally {
            q360.detach(app);
        }
    }

    @Test
    @Config(shadows = LicensedVelmeBexFaceSDK.class, instrumentedPackages = "com.elrevia.hardware")
    public void faceEnrolmentCancelledOnItsScreenFailsTheCommand() throws Exception {
        logIn(register(), "secret1");
        final BiometricsDevice face = device(BiometricsDeviceType.Face, DeviceModel.Builtin);
        ErrorCode result = call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return assistant.enroll(face);
            }
        }, new User() {
            public void on(FragmentActivity screen) {
                // Cancelling on the enrolment screen must end the caller's command with
                // EnrollFail.
                page(screen, QLibEnrolFacial.class).findViewById(R.enrol_facial.cancelbtn).performClick();
            }
        });
        assertEquals(ErrorCode.EnrollFail, result);
    }

    @Test
    public void accountInfoOfTheLoggedInUser() throws Exception {
        final String email = register();
        String id = logIn(email, "secret1");
        final AccountInfo info = new AccountInfo();
        assertEquals(ErrorCode.NoError, call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return assistant.getAccountInfo(info);
            }
        }, null));
        assertEquals(id, info.getLoginAccountId());
        assertEquals(email, info.getEmail());
        // The public key reported to the caller must equal the one QAccountManager holds.
        assertEquals(QAccountManager.getInstance(app).getPublicKey(), info.getPublicKey());
    }

    @Test
    public void logoutEndsTheLogin() throws Exception {
        logIn(register(), "secret1");
        assertTrue(assistant.isLogin());
        // logout returns nothing, so the Callable yields null.
        call(new Callable<Void>() {
            public Void call() {
                assistant.logout();
                return null;
            }
        }, null);
        assertFalse(assistant.isLogin());
        // Logout also clears the account type, not only the login flag.
        assertFalse(QAccountManager.getInstance(app).isBralaRoUser());
    }

    @Test
    public void aCancelledCommandTellsTheCallerItCompleted() throws Exception {
        // Bypasses Assistant and sends a raw command over a connection of its own.
        final IConnection connection = BiometricsDeviceManager.getInstance(app).getServiceClient().openConnection();
        Variable listen = new Variable();
        // The values are pushed in the order the message is read: command type, command, device
        // type, device model.
        Variable.push(listen, CommandType.DeviceManagement);
        Variable.push(listen, DeviceManagementCommand.ListenDevice);
        Variable.push(listen, BiometricsDeviceType.None);
        Variable.push(listen, DeviceModel.None);
        assertTrue(connection.sendMessage(listen));
        Callable<Variable> next = new Callable<Variable>() {
            public Variable call() {
                return connection.getMessage();
            }
        };
        // plugging attaches and detaches the scanner every hundred rounds until the command
        // answers, and its first popped value must be NoError.
        assertEquals("the command runs", ErrorCode.NoError, Variable.pop(call(next, null, plugging())));
        connection.close();
        // After the connection is closed, messages are drained until getMessage returns null. If
        // that never happens, call's 60-second deadline fails the test.
        Variable more;
        do {
            more = call(next, null, null);
        } while (more != null);
    }

    @Test
    public void aCancelledEnrolmentWaitingForAFingerCompletes() throws Exception {
        logInWithTheScanner();
        final IConnection connection = BiometricsDeviceManager.getInstance(app).getServiceClient().openConnection();
        Variable enrol = new Variable();
        // The same order as above, followed by two integer arguments for the enrolment.
        Variable.push(enrol, CommandType.Biometrics);
        Variable.push(enrol, BiometricsCommand.Enroll);
        Variable.push(enrol, BiometricsDeviceType.Fingerprint);
        Variable.push(enrol, DeviceModel.PrivacQ1);
        Variable.push(enrol, 1);
        Variable.push(enrol, 5);
        assertTrue(connection.sendMessage(enrol));
        // Screens.idleFor(0) is run once after the send, before the two-second wait.
        Screens.idleFor(0);
        Thread.sleep(2000);   // the scanner waits for a finger that does not come
        // The connection is closed while the scanner is still waiting, which cancels the
        // enrolment.
        connection.close();
        // Runs Screens.idleFor(200) every hundred rounds while the closed connection is drained.
        Runnable timePasses = new Runnable() {
            public void run() {
                Screens.idleFor(200);
            }
        };
        // The loop ends only when getMessage returns null, meaning the cancelled enrolment
        // completed; otherwise call's deadline fails it.
        while (call(new Callable<Variable>() {
            public Variable call() {
                return connection.getMessage();
            }
        }, null, timePasses) != null);
    }

    @Test
    public void aCallersDeviceListenerHearsTheScannerAttach() throws Exception {
        // A one-element array lets the listener, run on another thread, hand the devices back.
        final BiometricsDevice[][] attached = new BiometricsDevice[1][];
        BiometricsDeviceManager.getInstance(app).addDeviceListener(new DeviceListener() {
            public void onDeviceAttached(BiometricsDevice[] devices) {
                attached[0] = devices;
            }

            public void onDeviceDetached(BiometricsDevice[] devices) {
            }

            public void onError(Variable error) {
            }
        });
        // The caller's thread polls every 5 ms until the listener has fired, while plugging runs
        // every hundred rounds on the test thread.
        call(new Callable<Void>() {
            public Void call() throws Exception {
                while (attached[0] == null)
                    Thread.sleep(5);
                return null;
            }
        }, null, plugging());
        assertEquals(DeviceModel.PrivacQ1, attached[0][0].getDeviceModel());
        assertEquals(SERIAL, attached[0][0].getSerialNumber());
        // The reported device must also be one the manager currently knows.
        assertEquals(ErrorCode.NoError, BiometricsDeviceManager.getInstance(app).isDeviceExisted(attached[0][0]));
    }

    /** A new account logged in, with the scanner attached and bound to it. */
    private void logInWithTheScanner() throws Exception {
        // The account id returned by logIn is the one the scanner's serial is bound to.
        String id = logIn(register(), "secret1");
        scanner = new QCase1StandIn(SERIAL, DEVICE_ID);
        // Attached before the serial is bound, so the bound scanner is present for the fingerprint
        // command.
        scanner.attach(app, true);
        SNManager.findSNManager(app, id).addSN(SERIAL);
    }

    /** Plugs the scanner in and out, as a user does until the app notices it. */
    private Runnable plugging() {
        // Stored in the field so tearDown detaches it, whichever state the toggling left.
        scanner = new QCase1StandIn(SERIAL, DEVICE_ID);
        return new Runnable() {
            // Starts false, so the first run attaches and broadcasts, the second detaches, and so
            // on.
            boolean in;

            public void run() {
                in = !in;
                if (!in) {
                    scanner.detach(app);
                } else {
                    scanner.attach(app, true);
                    // The attach broadcast carries the scanner's USB device, so the app notices
                    // the scanner without polling.
                    app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, scanner.device));
                }
            }
        };
    }

    /** The device of that type and model among those the service lists. */
    private BiometricsDevice device(BiometricsDeviceType type, DeviceModel model) throws Exception {
        // listDevice fills the vector, and the first device matching both type and model is
        // returned.
        final Vector<BiometricsDevice> devices = new Vector<BiometricsDevice>();
        assertEquals(ErrorCode.NoError, call(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return assistant.listDevice(devices);
            }
        }, null));
        for (BiometricsDevice d : devices)
            if (d.getDeviceType() == type && d.getDeviceModel() == model)
                return d;
        // The failure message gives the number of devices listed.
        throw new AssertionError("no " + type + "/" + model + " in " + devices.size() + " devices");
    }

    private <T> T call(Callable<T> job, User user) throws Exception {
        return call(job, user, null);
    }

    /**
     * Runs the calling app's call until it answers; a screen QService opens is started and handed
     * to the user, and what else goes on meanwhile runs every half second.
     */
    private <T> T call(Callable<T> job, User user, Runnable meanwhile) throws Exception {
        Future<T> answer = callingApp.submit(job);
        // The deadline is checked each round, so a job that never answers fails after about 60
        // seconds.
        long deadline = System.currentTimeMillis() + 60000;
        for (int i = 0; !answer.isDone(); i++) {
            assertTrue("no answer", System.currentTimeMillis() < deadline);
            // Runs at rounds 0, 100, 200 and so on. At 5 ms of sleep per round plus the round's
            // work, that is about every half second or more.
            if (meanwhile != null && i % 100 == 0)
                meanwhile.run();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent, so started activities outside the QLib
            // prefix are dropped unbuilt.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().startsWith("com.bralaro.QLib")) {
                // The class is loaded by name and must be a FragmentActivity, or asSubclass
                // throws.
                Class<? extends FragmentActivity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(FragmentActivity.class);
                ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen, started).setup();
                screens.add(controller);
                // Idled again so the screen's fragments are attached before the user acts.
                shadowOf(Looper.getMainLooper()).idle();
                user.on(controller.get());
            }
            Thread.sleep(5);
        }
        // The job is already done. get unwraps its result, and an exception thrown by the job
        // comes back as ExecutionException.
        return answer.get(1, TimeUnit.SECONDS);
    }

    /** The view of the screen's page of that class. */
    private static View page(FragmentActivity screen, Class<? extends Fragment> type) {
        // Returns the first fragment of that type whose view exists.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return f.getView();
        throw new AssertionError("no " + type.getSimpleName() + " page shown");
    }

    /** A new e-mail account on the account service. */
    private String register() throws Exception {
        String email = "caller" + (++serial) + System.nanoTime() + "@mail.example";
        // A bare activity serves only as the context for the web call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> map = (Map<String, Object>) ServiceCaller.getInstance()
                .email_registration(activity, email, "nick", "secret1").get(60, TimeUnit.SECONDS);
        assertTrue(String.valueOf(map), ServiceCaller.getInstance().isSuccess(map));
        return email;
    }

    /** Logs in on this device as the app's own password login does; returns the account id. */
    private String logIn(String login, String password) throws Exception {
        // The observer is run on another call path, so it hands its result back through this
        // array.
        final Object[] got = new Object[1];
        Observer observer = new Observer() {
            public void update(Object message) {
                Intent intent = (Intent) message;
                // Only the result of the login_with_license call is kept; other web service
                // results are ignored.
                if (intent.getAction().equals("ACTION_WEB_SERVICE_RESULT")
                        && "login_with_license".equals(ServiceCaller.getInstance().getMethodName(ServiceCaller.getResult(intent))))
                    got[0] = ServiceCaller.getResult(intent);
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BroadcastReceiveHandler.getInstance().register(observer);
        new PasswordLoginControl(activity).sendtoLogin(login, password);
        // Waits up to 3000 rounds of 20 ms, about 60 seconds, idling the main looper so the result
        // broadcast is delivered.
        for (int i = 0; i < 3000 && got[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistered before the assertions, so a failed login does not leave the observer
        // registered.
        BroadcastReceiveHandler.getInstance().unregister(observer);
        Map<String, Object> map = (Map<String, Object>) got[0];
        assertNotNull("no login result", map);
        assertTrue(String.valueOf(map), ServiceCaller.getInstance().isSuccess(map));
        String id = map.get("login_account_id").toString();
        // Completes the app's steps after login with the returned map and password, so the account
        // counts as logged in for QService.
        LoginUtils.LoginAfter(map, activity, id, password);
        return id;
    }
}
