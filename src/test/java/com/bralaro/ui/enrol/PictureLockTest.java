/*
 * Robolectric tests of the picture lock's verify page. Each test starts a new process with account
 * "secret1" logged in and Bluetooth on, sets a lock digit through the hub with the BioPass reader,
 * launches the main activity and drags digits onto the number pad of the VerifyPicLock page. The
 * page's message text and the pad's visibility are then checked. BLEManager.release runs after
 * every test.
 */
package com.bralaro.ui.enrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.component.FingerNumberView;
import com.bralaro.ui.verify.VerifyPicLock;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ble.BioPassReader;

/** The picture lock: set with a BioPass near (example, picture, digit, practice), then verified at MainVerify. */
@RunWith(RobolectricTestRunner.class)
public class PictureLockTest {
    private Application app;
    private BioPassReader reader;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        Screens.bluetoothOn(app);
        // The constructor puts this address, name and LE type on Robolectric's device shadow and
        // hooks its GATT connections, so the app's connections reach this reader.
        reader = new BioPassReader("00:1A:7D:DA:71:13", "BioPass", "BP2016031500000042XY", "0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c");
    }

    @After
    public void tearDown() {
        BLEManager.release(app);
    }

    @Test
    public void setThenTheRightDigitGrantsAndAWrongOneIsRefused() throws Exception {
        // The digit 7 set here is the only digit the first test expects to grant.
        Screens.setPictureLock(Screens.hub("secret1"), reader, 7);

        FragmentActivity main = Screens.launch();
        View page = Screens.choose(main, VerifyPicLock.class).getView();
        FingerNumberView pad = (FingerNumberView) page.findViewById(R.verify_piclock.gridnum_view);
        // Waits until the pad is shown before any drag reaches it.
        Screens.waitShown(pad);
        Screens.drag(pad, 3);
        assertEquals(app.getString(R.string.try_again), text(page, R.verify_piclock.message));
        // A refused digit must start no activity.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Lets 1500 ms pass after the refusal before the second try, the same pause the lockout
        // test leaves between wrong digits.
        Screens.idleFor(1500);
        Screens.drag(pad, 7);
        Screens.awaitGrant(main);
    }

    @Test
    public void threeWrongDigitsLockItOut() throws Exception {
        Screens.setPictureLock(Screens.hub("secret1"), reader, 2);
        FragmentActivity main = Screens.launch();
        View page = Screens.choose(main, VerifyPicLock.class).getView();
        FingerNumberView pad = (FingerNumberView) page.findViewById(R.verify_piclock.gridnum_view);
        // All three digits differ from the 2 that was set, so each one counts as a wrong try.
        for (int wrong : new int[] {0, 1, 3}) {
            Screens.waitShown(pad);
            Screens.drag(pad, wrong);
            Screens.idleFor(1500);
        }
        assertEquals(app.getString(R.string.ble_try_too_many_times), text(page, R.verify_piclock.message));
        assertEquals(View.INVISIBLE, pad.getVisibility());

        // The lock stays when the app is opened again.
        main.finish();
        Screens.close(main);
        main = Screens.launch();
        page = Screens.choose(main, VerifyPicLock.class).getView();
        assertEquals(app.getString(R.string.ble_try_too_many_times), text(page, R.verify_piclock.message));
        assertEquals(View.INVISIBLE, page.findViewById(R.verify_piclock.gridnum_view).getVisibility());
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
