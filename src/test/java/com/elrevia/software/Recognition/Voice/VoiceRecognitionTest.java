/*
 * Tests the voice controls against a synthetic microphone. Sensors.speak installs an AudioRecord
 * source that plays a pitch with weighted harmonics for a given time, then only noise. A test
 * chooses the voice, enrols three takes through EnrolVoiceControl, then verifies once with
 * VerifyVoiceControl. After each take it waits for the recorder's thread to end. tearDown removes
 * the source, so no test hears the previous test's voice.
 */
package com.elrevia.software.Recognition.Voice;

import android.content.Context;

import com.bralaro.control.enrol.EnrolVoiceControl;
import com.bralaro.control.verify.VerifyVoiceControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.elrevia.software.Recognition.ControlEvents;
import com.elrevia.software.Recognition.LicensedVelmeBexFaceSDK;
import com.elrevia.software.Recognition.Sensors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import utils.QEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Voice enrolment and verification through the controls, as the enrol and verify screens drive
 * them, from past the SDK's activation check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedVelmeBexFaceSDK.class, instrumentedPackages = "com.elrevia.hardware")
public class VoiceRecognitionTest {
    /**
     * Weights of the first six harmonics given to speak; the two voices also use different
     * pitches, 120 Hz and 210 Hz.
     */
    private static final double[] ALICE = {1.0, 0.7, 0.9, 0.3, 0.5, 0.2};
    private static final double[] BOB = {0.4, 1.0, 0.2, 0.8, 0.1, 0.6};
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Sensors.logIn(context, "1001");
        // The app's screens make it on the main thread; the voice controls use it from the recorder's.
        BroadcastReceiveHandler.getInstance();
    }

    @After
    public void tearDown() {
        // Removes the source provider that speak installed.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Three takes, as EnrolVoice asks for one after another.
     */
    private void enrol() throws InterruptedException {
        EnrolVoiceControl control = new EnrolVoiceControl(context);
        ControlEvents events = new ControlEvents();
        control.setControlListener(events);
        // The take index doubles as the number of finishes already seen: take 0 waits for the
        // first finish and take 2 for the third, since ControlEvents keeps every event.
        for (int take = 0; take < 3; take++) {
            control.startAuthorize();
            ControlEvents.Event finish = events.awaitNext(ControlEvents.FINISH, take);
            assertEquals(QEvent.EnrollSuccess, finish.code);
            // Each take's recorder ends before the next one starts. Because speak's provider
            // resets its sample counter for each new AudioRecord, every take hears the voice from
            // its start.
            Sensors.awaitRecorderIdle();
        }
    }

    private ControlEvents.Event verify() throws InterruptedException {
        VerifyVoiceControl control = new VerifyVoiceControl(context, false);
        ControlEvents events = new ControlEvents();
        control.setControlListener(events);
        control.startAuthorize();
        ControlEvents.Event finish = events.awaitNext(ControlEvents.FINISH, 0);
        // Leaves the recorder idle before the test goes on or tearDown clears the source.
        Sensors.awaitRecorderIdle();
        return finish;
    }

    @Test
    public void enrolledVoiceIsVerified() throws InterruptedException {
        // A 120 Hz voice for 3 s, heard by all three takes and by the verification.
        Sensors.speak(120, ALICE, 3);
        enrol();

        ControlEvents.Event finish = verify();
        assertEquals(QEvent.Auth_Success, finish.code);
        assertEquals("1001", finish.objects[0]);
    }

    @Test
    public void anotherVoiceIsRefused() throws InterruptedException {
        Sensors.speak(120, ALICE, 3);
        enrol();

        // The new provider counts samples from zero, so the verification hears Bob for the full 3
        // s.
        Sensors.speak(210, BOB, 3);
        ControlEvents.Event finish = verify();
        assertEquals(QEvent.Auth_Fail, finish.code);
        // A refusal carries reason IdentifyNotFound as its first object.
        assertEquals(VoiceRecognitionEngine.IdentificationEventCallback.Reason.IdentifyNotFound, finish.objects[0]);
    }

    @Test
    public void tooShortTakeIsReported() throws InterruptedException {
        // 0.5 s of voice, then only Gaussian noise with a standard deviation of 50.
        Sensors.speak(120, ALICE, 0.5);
        EnrolVoiceControl control = new EnrolVoiceControl(context);
        ControlEvents events = new ControlEvents();
        control.setControlListener(events);
        control.startAuthorize();

        ControlEvents.Event finish = events.awaitNext(ControlEvents.FINISH, 0);
        assertEquals(QEvent.AudioTooShort, finish.code);
        // Here the reason matches the code, unlike the unlicensed run, where the same code carries
        // UnknownError.
        assertEquals(VoiceRecognitionEngine.EnrollmentEventCallback.Reason.AudioTooShort, finish.objects[0]);
        Sensors.awaitRecorderIdle();
    }

    /**
     * EnrolVoice stops the control before each take and when the screen goes: leaving during the
     * first take must stop the recording, and no result follows.
     */
    @Test
    public void leavingDuringATakeStopsTheRecording() throws InterruptedException {
        Sensors.speak(120, ALICE, 3);
        EnrolVoiceControl control = new EnrolVoiceControl(context);
        ControlEvents events = new ControlEvents();
        control.setControlListener(events);
        // A stop on a control that has not started, as before a first take, must pass without
        // error.
        control.stopAuthorize();
        control.startAuthorize();
        // Stops straight after the start, while the take is recording.
        control.stopAuthorize();

        Sensors.awaitRecorderIdle();
        // Checked only after the recorder thread has ended, so a finish sent on the way out would
        // already be listed.
        assertTrue(events.of(ControlEvents.FINISH).isEmpty());
    }
}
