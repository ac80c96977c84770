package com.bralaro.ui.enrol;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bralaro.qplatform.R;
import com.bralaro.ui.QPlatform;
import com.bralaro.ui.Screens;
import com.bralaro.ui.verify.VerifyFacial;
import com.bralaro.ui.verify.VerifyVoice;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;
import com.elrevia.software.Recognition.LicensedVelmeBexFaceSDK;
import com.elrevia.software.Recognition.Sensors;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import customize.components.CustomPager;

/** A face and a voice enrolled from the hub, then verified at MainVerify (from past the SDK's licence check). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedVelmeBexFaceSDK.class, instrumentedPackages = "com.elrevia.hardware")
public class FaceVoiceTest {
    private static final long ALICE = 11, BOB = 22;
    private static final double[] ALICE_VOICE = {1.0, 0.7, 0.9, 0.3, 0.5, 0.2};
    private static final double[] BOB_VOICE = {0.4, 1.0, 0.2, 0.8, 0.1, 0.6};
    private final Random noise = new Random(5);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void anEnrolledFaceIsGrantedAndAnotherRefused() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        hub.findViewById(R.ui_qplatform.facial_btn).performClick();
        Screens.idleFor(500);
        Screens.leaveAndReturn(hub);   // the wizard still shows its pages
        CustomPager pager = (CustomPager) Screens.page(hub, EnrolFacialMain.class).getView().findViewById(R.enrol_facial_main.pager);
        Screens.swipeLeft(pager);
        View capture = Screens.page(hub, EnrolFacial.class).getView();
        Sensors.surfaceCreated((DrawableCameraSurfaceView) capture.findViewById(R.enrol_facial.CameraSurfaceView));
        for (int frames = 0; !(shown(hub) instanceof QPlatform); frames++) {
            assertTrue("eight samples not taken", frames < 1000);
            show(Sensors.face(ALICE, noise));
            Screens.idleFor(60);
        }
        hub.finish();
        Screens.close(hub);

        FragmentActivity main = Screens.launch();
        View page = Screens.choose(main, VerifyFacial.class).getView();
        Sensors.surfaceCreated((DrawableCameraSurfaceView) page.findViewById(R.verify_facial.CameraSurfaceView));
        // longer than the page's 6 s try, which then starts again
        for (int frames = 0; frames < 120; frames++) {
            show(Sensors.face(BOB, noise));
            Screens.idleFor(60);
        }
        assertNull(shadowOf(main).peekNextStartedActivity());
        for (int frames = 0; shadowOf(main).peekNextStartedActivity() == null; frames++) {
            assertTrue("no grant", frames < 300);
            show(Sensors.face(ALICE, noise));
            Screens.idleFor(60);
        }
        Screens.awaitGrant(main);
    }

    @Test
    public void anEnrolledVoiceIsGrantedAndAnotherRefused() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        Sensors.speak(120, ALICE_VOICE, 3);
        hub.findViewById(R.ui_qplatform.voice_btn).performClick();
        Screens.idleFor(500);
        Screens.page(hub, EnrolVoice.class);
        for (int frames = 0; !(shown(hub) instanceof QPlatform); frames++) {
            assertTrue("three takes not taken", frames < 1500);
            Screens.idleFor(60);
        }
        hub.finish();
        Screens.close(hub);

        Sensors.speak(210, BOB_VOICE, 3);
        FragmentActivity main = Screens.launch();
        Screens.choose(main, VerifyVoice.class);
        for (int frames = 0; frames < 150; frames++)
            Screens.idleFor(60);
        assertNull(shadowOf(main).peekNextStartedActivity());
        Sensors.speak(120, ALICE_VOICE, 3);
        Screens.awaitGrant(main);
    }

    /** The page the hub's activity shows. */
    private static Fragment shown(FragmentActivity hub) {
        return hub.getSupportFragmentManager().findFragmentById(R.qplatform_activity.main);
    }

    /** A frame of the front camera, when it previews. */
    private static void show(byte[] frame) {
        Object controller = ReflectionHelpers.getStaticField(DrawableCameraSurfaceView.class, "_cameraController");
        Camera camera = controller == null ? null : (Camera) ReflectionHelpers.getField(controller, "_camera");
        if (camera != null && ((ShadowCamera) Shadow.extract(camera)).isPreviewing())
            ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
    }
}
