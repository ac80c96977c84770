/*
 * Drives the Bluetooth LE fingerprint reader under Robolectric, through the BioPass enrol and
 * verify controls and through BLEManager directly. Before each test, setUp clears BLEManager's
 * stored adapter, turns Bluetooth on, declares the LE feature and builds a BioPassReader holding
 * one finger. Control callbacks go through recorder into the events queue. expect drains that
 * queue while idling the main looper and drops every event ahead of the one awaited. The connect
 * helpers turn ConnectionListener callbacks into queue entries that the tests poll with
 * five-second limits, and tearDown releases BLEManager for the activity after each test.
 */
package com.bralaro.control;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bralaro.control.enrol.EnrolBioPassSettingControl;
import com.bralaro.control.verify.VerifyBioPassControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ConnectionListener;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.InitResultCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;
import com.elrevia.software.patterns.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ble.BioPassReader;
import utils.ControlListener;
import utils.QEvent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BioPass Bluetooth reader through the controls, as the BioPass screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class BioPassControlTest {
    /**
     * The reader reports these values, and readsSerialNumberAndDeviceId compares them whole with
     * what the connected device returns.
     */
    private static final String SERIAL = "BP2016031500000042XY";
    private static final String DEVICE_ID = "0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c";

    private Activity activity;
    private BioPassReader reader;
    /**
     * Each entry is a pair: the event, then the arguments array the callback received.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    /**
     * All three callbacks record in the same form, so expect matches an event whether it came as
     * init, progress or finish.
     */
    private final ControlListener recorder = new ControlListener() {
        public void onInit(QEvent event, Object... objects) {
            events.add(new Object[]{event, objects});
        }

        public void onProgress(QEvent event, Object... objects) {
            events.add(new Object[]{event, objects});
        }

        public void onFinish(QEvent event, Object... objects) {
            events.add(new Object[]{event, objects});
        }
    };

    @Before
    public void setUp() throws Exception {
        // BLEManager keeps the first adapter it sees; every test here has a new one.
        Field adapter = BLEManager.class.getDeclaredField("bluetoothAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        // setup() takes the activity through create, start and resume, so the controls and
        // BLEManager get a resumed activity as their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is on and the LE feature present before any control exists.
        // bluetoothOffIsReportedAndTurningItOnResumes switches the adapter off again itself.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The reader holds one finger in slot 0, named right-thumb. Swiping that name is a match,
        // and any other name, such as left-index, is refused. The enrol test's expected array
        // {1,0,...} starts with this slot.
        reader = new BioPassReader("00:1A:7D:DA:71:13", "BioPass", SERIAL, DEVICE_ID).holding(0, "right-thumb");
    }

    @After
    public void tearDown() {
        // Releasing against the activity runs after every test, including failed ones.
        BLEManager.release(activity);
    }

    /** The settings screen's scan finds the reader; tapping it connects, and it stays listed as paired. */
    @Test
    public void scanFindsTheReaderAndConnectingKeepsIt() throws Exception {
        EnrolBioPassSettingControl control = new EnrolBioPassSettingControl(activity);
        control.setControlListener(recorder);
        control.startAuthorize();
        // Init_NotYetFound is expected before advertise is called, while no reader is advertising
        // yet.
        expect(QEvent.Init_NotYetFound);
        reader.advertise();
        // The first argument of onScanQBioPassDevice is the QBioPass that was found; its name
        // comes from the reader's constructor.
        QBioPass found = (QBioPass) expect(QEvent.onScanQBioPassDevice)[0];
        assertEquals("BioPass", found.getName());

        IFingerprintDevice device = connect(found);
        assertEquals(DeviceType.BioPass, device.getDeviceType());
        // After connecting, listBioPass holds exactly one entry, equal to a QBioPass for the
        // reader's device with the flag set to true.
        assertEquals(Collections.singletonList(new QBioPass(reader.getDevice(), true)), BLEManager.listBioPass());
        control.stopAuthorize();
    }

    /** Another finger is refused, the enrolled one granted, the next tap unlocks, and the grant is used up. */
    @Test
    public void verifyRefusesAnotherFingerAndGrantsTheEnrolledOne() throws Exception {
        final LinkedBlockingQueue<String> bus = new LinkedBlockingQueue<String>();
        BroadcastReceiveHandler.getInstance().register(new Observer() {
            @Override
            public void update(Object message) {
                // Every message on the bus is taken to be an Intent, and only its action is kept.
                bus.add(((Intent) message).getAction());
            }
        });
        VerifyBioPassControl control = new VerifyBioPassControl(activity);
        control.setControlListener(recorder);
        control.startAuthorize();
        // Runs the main-looper work that startAuthorize posted before the reader begins
        // advertising.
        idle();
        reader.advertise();
        awaitConnected(control);

        control.verify();
        // swipe returns true when the reader accepted the swipe; whether it matched is reported by
        // the event that follows.
        assertTrue(reader.swipe("left-index"));
        expect(QEvent.Auth_Fail);
        assertFalse(control.isVerify());

        control.verify();
        assertTrue(reader.swipe("right-thumb"));
        expect(QEvent.Auth_Success);
        // The grant is set asynchronously after Auth_Success. This polls isVerify every 10 ms and
        // fails once uptimeMillis is five seconds past the start.
        for (long end = SystemClock.uptimeMillis() + 5000; !control.isVerify(); ) {
            assertTrue("grant not kept", SystemClock.uptimeMillis() < end);
            Thread.sleep(10);
        }

        // A single ACTION_UP at time 0 and position 0,0 on a new View is enough for the control's
        // touch listener to act on the kept grant.
        control.getTouchListener().onTouch(new View(activity), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Main-looper work is idled between checks, and the loop waits until the bus has carried
        // ACTION_BIOPASS_VERIFY_SUCCESS.
        for (long end = SystemClock.uptimeMillis() + 5000; !bus.contains("ACTION_BIOPASS_VERIFY_SUCCESS"); ) {
            assertTrue("no success broadcast", SystemClock.uptimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        control.stopAuthorize();

        // The next time the screen opens, the grant is gone: it wants a finger again.
        VerifyBioPassControl next = new VerifyBioPassControl(activity);
        // The new control gets no listener; the test checks only isVerify right after it starts.
        next.startAuthorize();
        assertFalse(next.isVerify());
        next.stopAuthorize();
    }

    /** A finger enrolled through the app is listed by the reader, and deleting it removes it. */
    @Test
    public void enrolAddsTheFingerAndUnregisterRemovesIt() throws Exception {
        IFingerprintDevice device = connect(new QBioPass(reader.getDevice(), true));
        final LinkedBlockingQueue<String> swipes = new LinkedBlockingQueue<String>();
        // Enrols Finger3 for account-1 with a swipe count of 2, matched by the two left-index
        // swipes below.
        device.enrol("account-1", IFingerprintDevice.Finger3, 2, new SwipeListener(swipes));
        assertTrue(reader.swipe("left-index"));
        assertTrue(reader.swipe("left-index"));
        // Only the first entry is checked: the first swipe must be reported as good within five
        // seconds.
        assertEquals("good", swipes.poll(5, TimeUnit.SECONDS));
        // The 1 at index 2 is the finger just enrolled as Finger3; the 1 at index 0 is
        // right-thumb, which the reader held from setUp.
        assertArrayEquals(new int[]{1, 0, 1, 0, 0, 0, 0, 0, 0, 0}, device.getEnrolledFingerNo());

        assertTrue(device.unregister(IFingerprintDevice.Finger3, "account-1"));
        // Unregistering Finger3 clears only index 2; the finger in slot 0 stays.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, device.getEnrolledFingerNo());
    }

    /** Asked again while still connecting, the manager keeps the one link, and both callers hear it go. */
    @Test
    public void aSecondConnectWhileConnectingJoinsTheFirst() throws Exception {
        QBioPass bioPass = new QBioPass(reader.getDevice(), true);
        LinkedBlockingQueue<String> first = new LinkedBlockingQueue<String>(), second = new LinkedBlockingQueue<String>();
        BLEManager.connectDevice(activity, bioPass, recording(first));
        // The second call comes before the first has been answered. Each listener must hear
        // "connected" once and later "gone" once.
        BLEManager.connectDevice(activity, bioPass, recording(second));
        assertEquals("connected", first.poll(5, TimeUnit.SECONDS));
        assertEquals("connected", second.poll(5, TimeUnit.SECONDS));
        // One disconnect reaches both listeners.
        BLEManager.disConnectDevice(bioPass);
        assertEquals("gone", first.poll(5, TimeUnit.SECONDS));
        assertEquals("gone", second.poll(5, TimeUnit.SECONDS));
    }

    /** Serial number and device id come whole, though each reply spans several notifications. */
    @Test
    public void readsSerialNumberAndDeviceId() throws Exception {
        IFingerprintDevice device = connect(new QBioPass(reader.getDevice(), true));
        assertEquals(SERIAL, device.getSerialNumber());
        assertEquals(DEVICE_ID, device.getDeviceId());
    }

    /** With Bluetooth off the screen is told so and the system is asked to turn it on; once on, it searches. */
    @Test
    public void bluetoothOffIsReportedAndTurningItOnResumes() throws Exception {
        // The adapter is switched off before the control is built, undoing setUp's enable for this
        // test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        VerifyBioPassControl control = new VerifyBioPassControl(activity);
        control.setControlListener(recorder);
        control.startAuthorize();
        // Init_Fail carries InitResultCode.BluetoothNotReady as its first argument.
        assertEquals(InitResultCode.BluetoothNotReady, expect(QEvent.Init_Fail)[0]);
        // The control asked the system to enable Bluetooth by starting an ACTION_REQUEST_ENABLE
        // activity, which the shadow records.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The STATE_ON broadcast is what brings the control to Init_Success, after the shadow
        // adapter is enabled.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        expect(QEvent.Init_Success);
        idle();
        reader.advertise();
        awaitConnected(control);
        control.stopAuthorize();
    }

    private IFingerprintDevice connect(QBioPass bioPass) throws Exception {
        // Either connect callback supplies the device, so a link that already exists answers as
        // well as a new one. Disconnection and errors are ignored, so a failure shows only as the
        // five-second timeout.
        final LinkedBlockingQueue<IFingerprintDevice> connected = new LinkedBlockingQueue<IFingerprintDevice>();
        BLEManager.connectDevice(activity, bioPass, new ConnectionListener() {
            @Override
            public void onAlreadyConnected(IFingerprintDevice device) {
                connected.add(device);
            }

            @Override
            public void onDisConnection() {
            }

            @Override
            public void onConnectioned(IFingerprintDevice device) {
                connected.add(device);
            }

            @Override
            public void onError(ErrorCode errorCode, String msg) {
            }
        });
        IFingerprintDevice device = connected.poll(5, TimeUnit.SECONDS);
        assertNotNull("not connected", device);
        return device;
    }

    private static ConnectionListener recording(final LinkedBlockingQueue<String> heard) {
        // Both connect callbacks record "connected", so a test cannot tell an existing link from a
        // new one; an error records "error".
        return new ConnectionListener() {
            public void onAlreadyConnected(IFingerprintDevice device) {
                heard.add("connected");
            }

            public void onDisConnection() {
                heard.add("gone");
            }

            public void onConnectioned(IFingerprintDevice device) {
                heard.add("connected");
            }

            public void onError(ErrorCode errorCode, String msg) {
                heard.add("error");
            }
        };
    }

    private static void awaitConnected(VerifyBioPassControl control) throws InterruptedException {
        // Polls hasConnected every 10 ms, idling the main looper between checks, and fails once
        // uptimeMillis is five seconds past the start.
        for (long end = SystemClock.uptimeMillis() + 5000; !control.hasConnected(); ) {
            assertTrue("not connected", SystemClock.uptimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the event, running the main looper meanwhile; returns its arguments. */
    private Object[] expect(QEvent event) throws Exception {
        // Each round idles the main looper and then waits up to 10 ms for an event. Events that do
        // not match are dropped for good. After five seconds of uptime, AssertionError names the
        // missing event.
        for (long end = SystemClock.uptimeMillis() + 5000; SystemClock.uptimeMillis() < end; ) {
            idle();
            Object[] next = events.poll(10, TimeUnit.MILLISECONDS);
            if (next != null && next[0] == event) {
                // The second element of the pair is the arguments array from the callback.
                return (Object[]) next[1];
            }
        }
        throw new AssertionError("no " + event);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells the test of good and questionable swipes. */
    private static class SwipeListener implements IFingerprintDevice.EventListener {
        /**
         * Only good and questionable swipes are queued, as "good" and "question"; every other
         * callback does nothing.
         */
        private final LinkedBlockingQueue<String> swipes;

        SwipeListener(LinkedBlockingQueue<String> swipes) {
            this.swipes = swipes;
        }

        public void onGoodSwipe(Bitmap fpImage, int swipeIndex, int fingerNo, int score, long duration) {
            swipes.add("good");
        }

        public void onQuestionSwipe(Bitmap fpImage, int retry, int guessingFingerNo, long elapsedTime) {
            swipes.add("question");
        }

        public void onStartEnrolling() {}
        public void onStopEnrolling() {}
        public void onEnrolCompleted() {}
        public void onStartAuthorizing() {}
        public void onStopAuthorizing() {}
        public void beforeIOStarts() {}
        public void onFingerPresent() {}
        public void onFingerOn(Bitmap fpImage) {}
        public void onFingerOff() {}
        public void onProcessing() {}
        public void onForbid(Bitmap fpImage, int retry, int forbidType, long forbidDuration, int guessingFingerNo) {}
        public void onGrant(Bitmap fpImage, int retry, int fingerNo, int score, long dateOfToday, int department, String seed) {}
        public void onIOCompleted() {}
        public void onIOError(int errorCode) {}
    }
}
