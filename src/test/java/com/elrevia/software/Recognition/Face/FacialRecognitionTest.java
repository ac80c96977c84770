/*
 * Drives face enrolment and face verification with synthetic preview frames from Sensors. setUp
 * logs in account "1001" and builds one camera view, which both controls of a test share. enrol
 * takes eight samples through EnrolFacialControl; each test then starts VerifyFacialControl on the
 * same view and reads its callbacks through ControlEvents. The person id seeds the brightness
 * pattern, and the shared Random(5) seeds the per-pixel noise, so every run feeds the same frame
 * sequence.
 */
package com.elrevia.software.Recognition.Face;

import android.content.Context;

import com.bralaro.control.enrol.EnrolFacialControl;
import com.bralaro.control.verify.VerifyFacialControl;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;
import com.elrevia.software.Recognition.ControlEvents;
import com.elrevia.software.Recognition.LicensedVelmeBexFaceSDK;
import com.elrevia.software.Recognition.Sensors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import utils.QEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Face enrolment and identification through the controls, as the enrol and verify screens drive
 * them, from past the SDK's activation check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedVelmeBexFaceSDK.class, instrumentedPackages = "com.elrevia.hardware")
public class FacialRecognitionTest {
    /**
     * Person ids, used as Random seeds in Sensors.face: each id gives its own fixed 8 x 8 pattern.
     */
    private static final long ALICE = 11, BOB = 22;
    /**
     * One fixed-seed generator for every frame of a test: the noise differs from frame to frame,
     * but it repeats from run to run.
     */
    private final Random noise = new Random(5);
    private Context context;
    private DrawableCameraSurfaceView camera;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Sensors.logIn(context, "1001");
        camera = Sensors.cameraView(context);
    }

    /**
     * Eight samples, as EnrolFacial asks for one after another.
     */
    private void enrol(long person) throws InterruptedException {
        EnrolFacialControl control = new EnrolFacialControl(context, camera);
        ControlEvents events = new ControlEvents();
        control.setControlListener(events);
        // Each sample restarts the control, then feeds up to 10 frames until the GoodEnrollment
        // count reaches the sample number. For sample 3, frames stop as soon as the count is 3.
        for (int sample = 1; sample <= 8; sample++) {
            control.startAuthorize();
            for (int frame = 0; frame < 10 && events.count(ControlEvents.PROGRESS, QEvent.GoodEnrollment) < sample; frame++) {
                Sensors.show(Sensors.face(person, noise));
            }
            // Exactly one good enrolment per sample. A frame that counts twice, or 10 frames with
            // none, fails here.
            assertEquals(sample, events.count(ControlEvents.PROGRESS, QEvent.GoodEnrollment));
        }
        // Stops the enrol control before a verify control opens the same camera view.
        control.stopAuthorize();
    }

    @Test
    public void enrolledFaceIsIdentified() throws InterruptedException {
        enrol(ALICE);

        VerifyFacialControl verify = new VerifyFacialControl(context, camera);
        ControlEvents events = new ControlEvents();
        verify.setControlListener(events);
        verify.startAuthorize();
        // Stops feeding as soon as any finish arrives, after at most 10 frames.
        for (int frame = 0; frame < 10 && events.of(ControlEvents.FINISH).isEmpty(); frame++) {
            Sensors.show(Sensors.face(ALICE, noise));
        }

        // Still waits, since the finish may be reported from another thread after the last frame
        // was handed over.
        ControlEvents.Event finish = events.awaitNext(ControlEvents.FINISH, 0);
        assertEquals(QEvent.Auth_Success, finish.code);
        // The first finish object is the account id logged in by setUp.
        assertEquals("1001", finish.objects[0]);
    }

    @Test
    public void anotherFaceIsRefused() throws InterruptedException {
        enrol(ALICE);

        VerifyFacialControl verify = new VerifyFacialControl(context, camera);
        ControlEvents events = new ControlEvents();
        verify.setControlListener(events);
        verify.startAuthorize();
        for (int frame = 0; frame < 10; frame++) {
            Sensors.show(Sensors.face(BOB, noise));
        }
        // Each of Bob's ten frames gives one EyeCoordinate progress, yet no finish follows from
        // the frames alone.
        assertEquals(10, events.count(ControlEvents.PROGRESS, QEvent.EyeCoordinate));
        assertTrue(events.of(ControlEvents.FINISH).isEmpty());

        // The refusal is expected only after 6 s of main-looper time has passed, so it is timed
        // there rather than triggered by a frame.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(QEvent.Auth_Fail, events.awaitNext(ControlEvents.FINISH, 0).code);
        verify.stopAuthorize();
    }
}
