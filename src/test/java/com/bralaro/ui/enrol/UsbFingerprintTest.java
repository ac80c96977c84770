package com.bralaro.ui.enrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.verify.VerifyBralaRoFingerprint;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.usb.FingerImages;
import standin.usb.QCase1StandIn;

/** The USB scanner: fingers enrolled and deleted from the hub's fingerprint pages, then verified at MainVerify. */
@RunWith(RobolectricTestRunner.class)
public class UsbFingerprintTest {
    private Application app;
    private QCase1StandIn scanner;
    /**
     * Static, so the counter keeps rising across test instances in one JVM; the first serial ends
     * in 00001.
     */
    private static int serial;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        // a new scanner each test: the account service binds a scanner to one account
        scanner = new QCase1StandIn(String.format("201603150000000%05d", ++serial), "00112233445566778899aabbccddeeff00112233");
        scanner.attach(app, true);
    }

    @After
    public void tearDown() {
        QDeviceManager.getInstance(app).release();
        scanner.detach(app);
    }

    @Test
    public void fiveFingersAreTheLimitAndDeleteAllRemovesThem() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        View settings = fingerprintSettings(hub);
        // The enrol button's label ends with the enrolled count over the limit; it reads (0/5)
        // before any enrolment.
        Button enrol = (Button) settings.findViewById(R.enrol_fignerq_fingerprint_settings.enroll_now);
        assertTrue(enrol.getText().toString(), enrol.getText().toString().endsWith("(0/5)"));
        for (int finger = 1; finger <= 5; finger++) {
            // enrolFinger hands back a new settings view, so the button is looked up again from it
            // on each pass.
            settings = enrolFinger(hub, settings, scanner::swipe, finger);
            enrol = (Button) settings.findViewById(R.enrol_fignerq_fingerprint_settings.enroll_now);
            // After finger 3, for example, the label must end "(3/5)".
            assertTrue(enrol.getText().toString(), enrol.getText().toString().endsWith("(" + finger + "/5)"));
        }
        // At 5/5 the button is disabled, which enforces the limit.
        assertFalse(enrol.isEnabled());

        // Delete all is clicked on the same settings view; the 500 ms idle lets the deletion run.
        settings.findViewById(R.enrol_fignerq_fingerprint_settings.delete_all).performClick();
        Screens.idleFor(500);
        // The same button object must again read (0/5) and be enabled, matching the device
        // manager's count of 0.
        assertTrue(enrol.getText().toString(), enrol.getText().toString().endsWith("(0/5)"));
        assertTrue(enrol.isEnabled());
        assertEquals(0, QDeviceManager.getInstance(app).getFingerLength(true));
    }

    @Test
    public void anEnrolledFingerIsGrantedAtMainVerifyAndAnotherRefused() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        // Only finger 1 is enrolled, so finger 2 below must be refused.
        enrolFinger(hub, fingerprintSettings(hub), scanner::swipe, 1);
        hub.finish();
        Screens.close(hub);

        FragmentActivity main = Screens.launch();
        Screens.choose(main, VerifyBralaRoFingerprint.class);
        // After three seconds of idling no activity may have been started; a grant would start
        // one.
        scanner.swipe(FingerImages.finger(2, 128, 160));
        Screens.idleFor(3000);
        assertNull(shadowOf(main).peekNextStartedActivity());
        scanner.swipe(FingerImages.finger(1, 128, 160));
        Screens.awaitGrant(main);
    }

    /** The hub's fingerprint button; on this phone (it has Samsung's sensor too) the user picks the Q products. */
    static View fingerprintSettings(FragmentActivity hub) throws Exception {
        // Each click is followed by a 500 ms idle so the fragment it shows is in place before its
        // view is searched.
        hub.findViewById(R.ui_qplatform.fingerprint_btn).performClick();
        Screens.idleFor(500);
        Screens.page(hub, EnrolFingerprintSelector.class).getView().findViewById(R.enrol_fingerprint_selector.btn_q_products).performClick();
        Screens.idleFor(500);
        // Returns the root view of the settings fragment; enrolFinger and the tests find the enrol
        // button in it.
        return Screens.page(hub, EnrolBralaRoFignerprintSettings.class).getView();
    }

    /** A USB scanner's swipe sensor. */
    interface SwipeSensor {
        void swipe(byte[] fingerImage);
    }

    /** Enrol now, five swipes of the finger, and back on the settings page. */
    static View enrolFinger(FragmentActivity hub, View settings, SwipeSensor scanner, int finger) throws Exception {
        settings.findViewById(R.enrol_fignerq_fingerprint_settings.enroll_now).performClick();
        // Screens.page confirms the enrolment page is shown before any swipe; its result is not
        // used.
        Screens.page(hub, EnrolBralaRoFingerprint.class);
        for (int i = 0; i < 5; i++)
            scanner.swipe(FingerImages.finger(finger, 128, 160));
        // Enrolment is taken as done once the activity's main container holds the settings
        // fragment again, checked after each 60 ms idle.
        Screens.waitFor("enrolment", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Screens.idleFor(60);
                return hub.getSupportFragmentManager().findFragmentById(R.qplatform_activity.main) instanceof EnrolBralaRoFignerprintSettings;
            }
        });
        // Returns the settings view now shown, not the one passed in.
        return Screens.page(hub, EnrolBralaRoFignerprintSettings.class).getView();
    }
}
