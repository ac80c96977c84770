/*
 * Enrols one finger on the QCase1 scanner through the enrol control, then identifies it through
 * the verify control. Both controls are driven by Screen, which records each event with its
 * arguments and re-arms the sensor after every swipe result. Swipes are queued on the scanner
 * before each control starts, and the control reads them in that order. attach prepares the
 * account manager, clears the device manager's memory and attaches a scanner with permission;
 * detach releases the manager and detaches the scanner.
 */
package com.bralaro.control;

import android.app.Application;
import android.os.Looper;

import com.bralaro.control.enrol.EnrolBralaRoFingerprintControl;
import com.bralaro.control.verify.VerifyBralaRoFingerprintControl;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.usb.FingerImages;
import standin.usb.QCase1StandIn;
import utils.ControlClass;
import utils.ControlListener;
import utils.QEvent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QCase1 swipe scanner through the fingerprint controls, driven as the enrol and verify screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class BralaRoFingerprintControlTest {
    private Application app;
    private QCase1StandIn scanner;

    @Before
    public void attach() {
        app = RuntimeEnvironment.getApplication();
        // The screens make the account manager on the main thread before any device job.
        QAccountManager.getInstance(app);
        // Clears what QDeviceManager holds in memory, so the enrolled-finger counts below come
        // from this test's scanner.
        QDeviceManager.CleanDeviceInMemoryData();
        scanner = new QCase1StandIn("20160315000000001234", "00112233445566778899aabbccddeeff00112233");
        // true attaches with USB permission; QDeviceManagerUsbTest passes false to get the
        // no-permission case.
        scanner.attach(app, true);
    }

    @After
    public void detach() {
        QDeviceManager.getInstance(app).release();
        scanner.detach(app);
    }

    @Test
    public void enrolledFingerIsGrantedAnotherIsForbiddenAndDeleteForgetsIt() throws Exception {
        // Both images are 128 wide and 160 high; different first arguments give two different
        // fingers.
        byte[] enrolled = FingerImages.finger(1, 128, 160), other = FingerImages.finger(2, 128, 160);
        // Five swipes of the same finger are queued; the enrol then reports five good swipes, as
        // checked below.
        for (int i = 0; i < 5; i++)
            scanner.swipe(enrolled);
        EnrolBralaRoFingerprintControl enrol = new EnrolBralaRoFingerprintControl(app);
        Screen enrolScreen = new Screen(enrol);
        enrolScreen.run(QEvent.onIOCompleted);
        // The enrol control's device is released before the verify control opens the scanner.
        enrol.releaseDevice();
        assertEquals(5, enrolScreen.count(QEvent.onGoodSwipe));
        QDeviceManager manager = QDeviceManager.getInstance(app);
        assertEquals(1, manager.getFingerLength(true));
        // The single enrolled finger gets number 0, which the grant and unregister(0) use below.
        assertArrayEquals(new int[] { 0 }, manager.getFingerNo());
        assertNotNull("the first finger's key pair becomes the default key", manager.getDefaultKey());

        scanner.swipe(other);
        // The other finger is read first and forbidden; Screen re-arms the sensor, the enrolled
        // finger is read next and granted, so exactly one onForbid comes before onGrant.
        scanner.swipe(enrolled);
        VerifyBralaRoFingerprintControl verify = new VerifyBralaRoFingerprintControl(app);
        Screen verifyScreen = new Screen(verify);
        Object[] grant = verifyScreen.run(QEvent.onGrant);
        verify.stopAuthorize();
        assertEquals(1, verifyScreen.count(QEvent.onForbid));
        // Index 1 of onGrant's arguments is checked as the finger number, 0 for the only enrolled
        // finger.
        assertEquals("finger number", 0, grant[1]);

        assertTrue(manager.unregister(0));
        // After unregister(0) succeeds, no finger is counted.
        assertEquals(0, manager.getFingerLength(true));
    }

    /** Rearms the sensor after each swipe, as the screens do, and records what arrives. */
    private static class Screen implements ControlListener {
        private final ControlClass control;
        /**
         * events and params are parallel lists: index i in each is one callback.
         */
        private final List<QEvent> events = new ArrayList<QEvent>();
        private final List<Object[]> params = new ArrayList<Object[]>();

        Screen(ControlClass control) {
            this.control = control;
            control.setControlListener(this);
        }

        Object[] run(QEvent until) throws InterruptedException {
            control.startAuthorize();
            // Runs on wall-clock time: the main looper is idled every 5 ms for up to 30 seconds,
            // and a failure lists every event seen so far.
            long deadline = System.currentTimeMillis() + 30000;
            while (!events.contains(until)) {
                assertTrue("no " + until + " after " + events, System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // indexOf returns the arguments of the first occurrence of the awaited event.
            return params.get(events.indexOf(until));
        }

        int count(QEvent event) {
            int n = 0;
            for (QEvent e : events)
                n += e == event ? 1 : 0;
            return n;
        }

        private void record(QEvent event, Object[] objects) {
            events.add(event);
            params.add(objects);
            // After a good, questionable or forbidden swipe, the sensor is asked to scan again, as
            // the screens do.
            if (event == QEvent.onGoodSwipe || event == QEvent.onQuestionSwipe || event == QEvent.onForbid)
                ((VerifyBralaRoFingerprintControl) control).triggerSensorToScan();
        }

        public void onInit(QEvent event, Object... objects) {
            record(event, objects);
        }

        public void onProgress(QEvent event, Object... objects) {
            record(event, objects);
        }

        public void onFinish(QEvent event, Object... objects) {
            record(event, objects);
        }
    }
}
