package com.bralaro.ui.verify;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.ui.Screens;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** MainVerify's pager in manual mode: each method's success leads on to the next page, the last one grants. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        SpassFingerprint.reset();
        Screens.registerAndLogIn("secret1");
        // a finger the owner registered in the phone's settings
        SamsungFingerprintManager.getInstance(app).registerFinger(app, new SamsungFingerprintManager.FingerprintRegisterListener() {
            public void onFinished() {
            }
        });
        SpassFingerprint.touch("left-thumb");
        // Manual mode is set after the registration and before MainVerify is launched.
        AuthModeManager.getInstance(app).setAutoMode(false);
    }

    @Test
    public void inManualModeASuccessLeadsOnOnePage() throws Exception {
        FragmentActivity main = Screens.launch();
        assertTrue(Screens.current(main) instanceof VerifySamsungFingerprint);
        Screens.waitFor("the sensor armed", new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getStaticField(SpassFingerprint.class, "identifying") != null;
            }
        });
        SpassFingerprint.touch("left-thumb");
        // After four seconds no activity may have been started.
        Screens.idleFor(4000);
        assertNull(shadowOf(main).peekNextStartedActivity());
        // The failure message names the page actually shown.
        assertTrue(String.valueOf(Screens.current(main)), Screens.current(main) instanceof VerifyVoice);
    }
}
