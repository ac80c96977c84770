package com.bralaro.ui.enrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.R;
import com.bralaro.settings.Settings;
import com.bralaro.ui.Screens;
import com.bralaro.ui.verify.VerifyBralaRoFingerprint;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.usb.FingerImages;
import standin.usb.MicroChipStandIn;
import utils.SwitchPage;

/** A QCase2 scanner (the MicroChip driver): fingers enrolled from the hub, the scanner bound, its power-off time set. */
@RunWith(RobolectricTestRunner.class)
public class QCase2Test {
    /**
     * Static, so the count carries on across the test instances JUnit creates: the first test's
     * serial ends in 00001, the second's in 00002.
     */
    private static int serials;
    /**
     * Pads the counter to five digits after the fixed prefix, so every serial has the same length;
     * the third instance's ends "00003".
     */
    private final String serial = String.format("201609010000000%05d", ++serials);
    private Application app;
    private MicroChipStandIn scanner;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        scanner = new MicroChipStandIn(MicroChipStandIn.QCASE2, serial, "00112233445566778899aabbccddeeff00112233");
        scanner.attach(app, true);
    }

    @After
    public void tearDown() {
        QDeviceManager.getInstance(app).release();
        scanner.detach(app);
    }

    @Test
    public void twoEnrolledFingersAreGrantedAtMainVerifyAndAnotherRefused() throws Exception {
        // Waits for the bind before opening the fingerprint pages, so the hub has read this
        // scanner's serial before enrolment starts.
        FragmentActivity hub = awaitBound(Screens.hub("secret1"));
        View settings = UsbFingerprintTest.fingerprintSettings(hub);
        // settings is replaced each time because enrolFinger returns the settings view shown after
        // enrolment, not the one passed in.
        for (int finger = 1; finger <= 2; finger++)
            settings = UsbFingerprintTest.enrolFinger(hub, settings, scanner::swipe, finger);
        // After fingers 1 and 2 the device manager must report a length of 2.
        assertEquals(2, QDeviceManager.getInstance(app).getFingerLength(true));
        // The hub is finished and closed before MainVerify is launched.
        hub.finish();
        Screens.close(hub);

        FragmentActivity main = Screens.launch();
        Screens.choose(main, VerifyBralaRoFingerprint.class);
        // Finger 3 was never enrolled; after three seconds of idling no activity has been started,
        // which is how the refusal shows.
        scanner.swipe(FingerImages.finger(3, 128, 160));
        Screens.idleFor(3000);
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Finger 2, the second one enrolled, must lead to a grant.
        scanner.swipe(FingerImages.finger(2, 128, 160));
        Screens.awaitGrant(main);
    }

    @Test
    public void theScannerIsBoundWhenTheHubOpens() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        awaitBound(hub);
    }

    /** The hub reads the serial number from the scanner's flash and binds it to the account. */
    private FragmentActivity awaitBound(final FragmentActivity hub) throws Exception {
        // Polls: each call idles the main looper for 60 ms, then asks SNManager whether this
        // test's serial verifies.
        Screens.waitFor("serial bound", new Callable<Boolean>() {
            public Boolean call() {
                Screens.idleFor(60);
                return SNManager.findSNManager(hub, "").verify(serial);
            }
        });
        // Returns the hub so a caller can wrap Screens.hub in one call.
        return hub;
    }

    @Test
    public void powerOffAfter15MinutesReachesTheScanner() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        SwitchPage.switchPage(hub, SwitchPage.Page.Setting);
        View settings = Screens.page(hub, Settings.class).getView();
        // The device group must be visible before its power-off row is clicked.
        assertEquals(View.VISIBLE, settings.findViewById(R.settings.device_group).getVisibility());
        settings.findViewById(R.settings.device_poweroff_layout).performClick();
        // Item 2 of the dialog's list is the choice the assertions below expect to give 15
        // minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The short idle lets the choice reach the scanner before its state is read.
        Screens.idleFor(200);
        assertEquals("Resume", scanner.power());
        assertEquals(15, scanner.minutesToIdle());
        // Picking an item must also close the dialog.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
