package com.bralaro.ui.verify;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.component.FingerNumberView;
import com.bralaro.ui.verify.ble.VerifyBioPass;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ble.BioPassReader;

/** A paired BioPass at MainVerify: its enrolled finger, then a tap on the screen, grants; in manual mode it leads on to the picture lock. */
@RunWith(RobolectricTestRunner.class)
public class BioPassVerifyTest {
    private Application app;
    private BioPassReader reader;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        Screens.bluetoothOn(app);
        reader = new BioPassReader("00:1A:7D:DA:71:13", "BioPass", "BP2016031500000042XY", "0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c")
                .holding(0, "right-thumb");
    }

    @After
    public void tearDown() {
        BLEManager.release(app);
    }

    @Test
    public void thePairedReadersEnrolledFingerGrantsAnotherDoesNot() throws Exception {
        FragmentActivity hub = Screens.hub("secret1");
        // The reader is paired while the hub is open, before it is closed and MainVerify is
        // launched.
        Screens.pairBioPass(hub, reader);
        hub.finish();
        Screens.close(hub);

        FragmentActivity main = Screens.launch();
        View page = Screens.choose(main, VerifyBioPass.class).getView();
        // "left-index" is not held by the reader, so after the slide no activity may have been
        // started.
        Screens.swipe(reader, "left-index");
        tapScreen(page);
        assertNull(shadowOf(main).peekNextStartedActivity());

        // The held finger followed by a slide must grant.
        Screens.swipe(reader, "right-thumb");
        tapScreen(page);
        Screens.awaitGrant(main);
    }

    @Test
    public void inManualModeEachPageToTheLastMustSucceed() throws Exception {
        // Sets a picture lock for the reader from the hub, passing 5; the pattern is later drawn
        // with Screens.drag(pad, 5).
        Screens.setPictureLock(Screens.hub("secret1"), reader, 5);
        // Manual mode is switched on after the hub set-up, so the pager moves on after each
        // success instead of granting.
        AuthModeManager.getInstance(app).setAutoMode(false);

        FragmentActivity main = Screens.launch();
        View page = Screens.choose(main, VerifyBioPass.class).getView();
        Screens.swipe(reader, "right-thumb");
        tapScreen(page);
        // After three seconds the BioPass success must have moved the pager to VerifyPicLock
        // without granting.
        Screens.idleFor(3000);
        assertNull("granted before the last page", shadowOf(main).peekNextStartedActivity());
        assertTrue("not on to the picture lock", Screens.current(main) instanceof VerifyPicLock);
        View picLock = Screens.page(main, VerifyPicLock.class).getView();
        FingerNumberView pad = (FingerNumberView) picLock.findViewById(R.verify_piclock.gridnum_view);
        // Waits until the pad is shown before dragging on it.
        Screens.waitShown(pad);
        Screens.drag(pad, 5);
        Screens.awaitGrant(main);
    }

    /** Slides a finger over the page's screen area, as its label asks. */
    private static void tapScreen(View page) {
        // The touches go to the first child of the slide layout.
        View area = ((ViewGroup) page.findViewById(R.verify_bio_pass.lay_slide)).getChildAt(0);
        // All three events share t as their down time; each gets the current time as its event
        // time.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each event is at (20, 20) with no meta state.
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 20, 20, 0);
            area.dispatchTouchEvent(e);
            // Events from obtain are returned to the pool after dispatch.
            e.recycle();
        }
        // The idle lets the page act on the slide.
        Screens.idleFor(100);
    }
}
