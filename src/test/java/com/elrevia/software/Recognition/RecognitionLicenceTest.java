/*
 * Runs the engines without the LicensedVelmeBexFaceSDK shadow, which the face and voice tests
 * install to make KLFSDK_Activate succeed. The first test starts a face enrol control and then a
 * voice enrol control, and reads through ControlEvents the code each one reports. The second test
 * drives the app's screens through Screens into the face enrol page, waits, and leaves. It passes
 * as long as nothing throws.
 */
package com.elrevia.software.Recognition;

import android.content.Context;

import com.bralaro.control.enrol.EnrolFacialControl;
import com.bralaro.control.enrol.EnrolVoiceControl;
import com.elrevia.software.Recognition.Voice.VoiceRecognitionEngine;

import android.support.v4.app.FragmentActivity;

import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.enrol.EnrolFacialMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import utils.QEvent;

import static org.junit.Assert.assertEquals;

/**
 * Without the SDK's licence key, activation is refused and the engines report their error.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionLicenceTest {
    @Test
    public void withoutLicenceKeyEnrolmentReportsTheEngineError() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Sensors.logIn(context, "1001");

        EnrolFacialControl face = new EnrolFacialControl(context, Sensors.cameraView(context));
        ControlEvents faceEvents = new ControlEvents();
        face.setControlListener(faceEvents);
        face.startAuthorize();
        // Lets 6 s of main-looper time pass before waiting, so work the control posts there after
        // the refused activation can run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The face control reports its engine error as a progress with code Voice_IO_Error, not as
        // a finish.
        assertEquals(QEvent.Voice_IO_Error, faceEvents.awaitNext(ControlEvents.PROGRESS, 0).code);

        EnrolVoiceControl voice = new EnrolVoiceControl(context);
        ControlEvents voiceEvents = new ControlEvents();
        voice.setControlListener(voiceEvents);
        voice.startAuthorize();
        // The voice control, unlike the face one, ends its take with a finish.
        ControlEvents.Event finish = voiceEvents.awaitNext(ControlEvents.FINISH, 0);
        assertEquals(QEvent.AudioTooShort, finish.code);
        // The reason is UnknownError, which tells it apart from a genuinely short take: there the
        // same code carries Reason.AudioTooShort.
        assertEquals(VoiceRecognitionEngine.EnrollmentEventCallback.Reason.UnknownError, finish.objects[0]);
    }

    @Test
    public void theFacePageLeftAfterItsErrorDoesNotCrash() throws Exception {
        // Starts from fresh app state, then registers, logs in and opens the hub.
        Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        FragmentActivity hub = Screens.hub("secret1");
        hub.findViewById(R.ui_qplatform.facial_btn).performClick();
        // Gives the page 500 ms to appear before its pager is reached.
        Screens.idleFor(500);
        Screens.swipeLeft(Screens.page(hub, EnrolFacialMain.class).getView().findViewById(R.enrol_facial_main.pager));
        // 7 s, more than the 6 s the first test needs for the error, so the page has reported it
        // before it is left.
        Screens.idleFor(7000);
        // The test has no assertions: it fails only if something throws during the idling that
        // follows.
        hub.onBackPressed();
        // the capture that restarted after the error would end now, after the page is gone
        Screens.idleFor(10000);
    }
}
