/*
 * Exercises the phone's own fingerprint sensor through the Samsung Pass path. SpassFingerprint is
 * reset before each test, and SpassFingerprint.touch presents a finger by name. setUp makes
 * account-1 the default account, which a grant reports. One test registers a finger through
 * SamsungFingerprintManager. The other registers left-thumb, then runs
 * VerifySamsungFingerprintControl, queueing progress and finish events and collecting broadcast
 * actions from BroadcastReceiveHandler.
 */
package com.bralaro.control;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.bralaro.control.verify.VerifySamsungFingerprintControl;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.elrevia.software.patterns.Observer;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import utils.ControlListener;
import utils.QEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's own fingerprint sensor through the Samsung Pass SDK, as the Samsung screens use it. */
@RunWith(RobolectricTestRunner.class)
public class SamsungFingerprintControlTest {
    private Context context;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Reset before each test, so registerTakesTheNextTouch starts with hasRegisteredFinger
        // false.
        SpassFingerprint.reset();
        // account-1 is the value that Auth_Success carries, as checked at the end of the identify
        // test.
        LocalLoginManager.getInstance(context).setDefaultAccountId("account-1");
    }

    /** Registering waits for the next touch on the sensor, after which the phone has a finger. */
    @Test
    public void registerTakesTheNextTouch() {
        SamsungFingerprintManager manager = SamsungFingerprintManager.getInstance(context);
        assertFalse(manager.hasRegisteredFinger());
        // The flag is a one-element array so the anonymous listener can set it.
        final boolean[] finished = {false};
        manager.registerFinger(context, new SamsungFingerprintManager.FingerprintRegisterListener() {
            @Override
            public void onFinished() {
                finished[0] = true;
            }
        });
        SpassFingerprint.touch("left-thumb");
        // Checked right after touch returns, with no wait: registration finishes within the touch
        // call.
        assertTrue(finished[0]);
        assertTrue(manager.hasRegisteredFinger());
        manager.releaseDevice();
    }

    /** An unknown finger fails; after the screen re-arms, a registered one grants the default account. */
    @Test
    public void identifyRefusesAnUnknownFingerAndGrantsARegisteredOne() throws Exception {
        SamsungFingerprintManager.getInstance(context).registerFinger(context, new SamsungFingerprintManager.FingerprintRegisterListener() {
            @Override
            public void onFinished() {
            }
        });
        SpassFingerprint.touch("left-thumb");
        final LinkedBlockingQueue<String> bus = new LinkedBlockingQueue<String>();
        BroadcastReceiveHandler.getInstance().register(new Observer() {
            @Override
            public void update(Object message) {
                bus.add(((Intent) message).getAction());
            }
        });

        VerifySamsungFingerprintControl control = new VerifySamsungFingerprintControl(context);
        // onInit is ignored, so expect sees only progress and finish events.
        control.setControlListener(new ControlListener() {
            public void onInit(QEvent event, Object... objects) {
            }

            public void onProgress(QEvent event, Object... objects) {
                events.add(new Object[]{event, objects});
            }

            public void onFinish(QEvent event, Object... objects) {
                events.add(new Object[]{event, objects});
            }
        });
        control.startAuthorize();
        // onProcessing means the sensor is armed; only a touch after it is identified.
        expect(QEvent.onProcessing);
        SpassFingerprint.touch("right-index");
        expect(QEvent.Auth_Fail);

        // Re-arms as the screen does after a failure, then waits for onProcessing again before the
        // next touch.
        control.triggerSensorToScan();
        expect(QEvent.onProcessing);
        SpassFingerprint.touch("left-thumb");
        assertEquals("account-1", expect(QEvent.Auth_Success)[0]);
        // After the grant, the loop waits, idling the main looper, until the bus has carried
        // ACTION_LOCK_SCROLL.
        for (long end = SystemClock.uptimeMillis() + 5000; !bus.contains("ACTION_LOCK_SCROLL"); ) {
            assertTrue("no lock-scroll broadcast", SystemClock.uptimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        control.stopAuthorize();
    }

    private Object[] expect(QEvent event) throws Exception {
        // Each poll waits up to five seconds, and events that do not match are dropped. The
        // AssertionError comes only when a poll times out, so the total wait can grow while other
        // events keep arriving.
        for (Object[] next; (next = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (next[0] == event) {
                return (Object[]) next[1];
            }
        }
        throw new AssertionError("no " + event);
    }
}
