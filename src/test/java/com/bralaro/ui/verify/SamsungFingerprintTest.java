package com.bralaro.ui.verify;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.enrol.EnrolFingerprintSelector;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.samsung.android.sdk.pass.SpassFingerprint;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's own fingerprint sensor (Samsung Pass): a finger registered from the hub, verified at MainVerify. */
@RunWith(RobolectricTestRunner.class)
public class SamsungFingerprintTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        // SpassFingerprint keeps static state, so it is reset before the login and before any
        // finger is registered.
        SpassFingerprint.reset();
        Screens.registerAndLogIn("secret1");
    }

    @Test
    public void aFingerRegisteredFromTheHubGrantsAndAnotherIsRefused() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        hub.findViewById(R.ui_qplatform.fingerprint_btn).performClick();
        Screens.idleFor(500);
        Screens.page(hub, EnrolFingerprintSelector.class).getView().findViewById(R.enrol_fingerprint_selector.btn_s5).performClick();
        // The touch completes the registration that the selector's button started.
        SpassFingerprint.touch("left-thumb");
        // Checked before the hub is closed.
        assertTrue(SamsungFingerprintManager.getInstance(app).hasRegisteredFinger());
        hub.finish();
        Screens.close(hub);

        FragmentActivity main = Screens.launch();
        Screens.choose(main, VerifySamsungFingerprint.class);
        Screens.touchSamsungSensor("right-index");
        // the verifying animation plays out, then the refusal's
        Screens.idleFor(5000);
        assertNull(shadowOf(main).peekNextStartedActivity());
        // The registered finger must grant.
        Screens.touchSamsungSensor("left-thumb");
        Screens.awaitGrant(main);
    }

    @Test
    public void onThisPhoneMainVerifyOpensOnTheSensorAndItIsArmed() throws Exception {
        // a finger the owner registered in the phone's settings
        SamsungFingerprintManager.getInstance(app).registerFinger(app, new SamsungFingerprintManager.FingerprintRegisterListener() {
            public void onFinished() {
            }
        });
        SpassFingerprint.touch("left-thumb");

        FragmentActivity main = Screens.launch();
        // With a finger registered, MainVerify must open on the sensor page.
        assertTrue(Screens.current(main) instanceof VerifySamsungFingerprint);
        Screens.touchSamsungSensor("left-thumb");
        Screens.awaitGrant(main);
    }
}
