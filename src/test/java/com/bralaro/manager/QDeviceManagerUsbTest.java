/*
 * Checks the QDeviceManager jobs that need no finger: reading the serial number and device id,
 * writing, reading and deleting a file in the scanner's store, refusing a scanner without USB
 * permission, and the Q360 being refused by the matcher licence. setUp prepares the account
 * manager, clears the device manager's in-memory data and gets the manager. Each test builds and
 * attaches its own scanner, which tearDown detaches after releasing the manager. Listener ignores
 * every callback, since only return values are checked.
 */
package com.bralaro.manager;

import android.app.Application;
import android.graphics.Bitmap;

import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.hardware.IFingerprintDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.usb.Q360StandIn;
import standin.usb.QCase1StandIn;
import standin.usb.UsbStandIn;
import utils.ReusableUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The scanner jobs that QDeviceManager answers without a finger. */
@RunWith(RobolectricTestRunner.class)
public class QDeviceManagerUsbTest {
    private static final String SERIAL = "20160315000000005678";
    private static final String DEVICE_ID = "ffeeddccbbaa99887766554433221100ffeeddcc";

    private Application app;
    private QDeviceManager manager;
    /**
     * Each test assigns this, because tearDown detaches whatever scanner it holds.
     */
    private UsbStandIn scanner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screens make the account manager on the main thread before any device job.
        QAccountManager.getInstance(app);
        QDeviceManager.CleanDeviceInMemoryData();
        manager = QDeviceManager.getInstance(app);
    }

    @After
    public void tearDown() {
        manager.release();
        scanner.detach(app);
    }

    @Test
    public void serialNumberAndDeviceIdAreReadFromTheScanner() {
        scanner = new QCase1StandIn(SERIAL, DEVICE_ID);
        scanner.attach(app, true);
        assertEquals(SERIAL, manager.getSerialNumber());
        assertEquals(DEVICE_ID, manager.getDeviceId());
    }

    @Test
    public void fileIsWrittenReadAndDeletedInTheScannerStore() {
        QCase1StandIn qcase = new QCase1StandIn(SERIAL, DEVICE_ID);
        scanner = qcase;
        qcase.attach(app, true);
        // The file's content is a fixed string turned into bytes, so the read below can be
        // compared byte for byte.
        byte[] content = "seed list 1,3".getBytes();
        assertTrue(manager.writeFile("notes.dat", content));

        // Clearing the in-memory data before the read, and again before exists, leaves the manager
        // only the scanner's store to answer from.
        QDeviceManager.CleanDeviceInMemoryData();
        assertArrayEquals(content, manager.readFile("notes.dat"));
        assertTrue(manager.deleteFile("notes.dat"));
        QDeviceManager.CleanDeviceInMemoryData();
        assertFalse(manager.exists("notes.dat"));
    }

    @Test
    public void scannerWithoutPermissionCannotBeOpened() {
        scanner = new QCase1StandIn(SERIAL, DEVICE_ID);
        // false attaches the scanner without USB permission.
        scanner.attach(app, false);
        // The status check asks about attachment and permission together, with the two flags
        // combined by bitwise OR; the message must be the no_USB_permission string.
        assertEquals(app.getString(R.string.no_USB_permission), ReusableUtil.GetDeviceStatusMsg(app,
                QConfig.CheckDeviceType.ATTACH | QConfig.CheckDeviceType.PERMISSION, null));
        // authorize returns FAILED_TO_OPEN_DEVICE instead of starting a capture.
        assertEquals(IFingerprintDevice.enumErrorCode.FAILED_TO_OPEN_DEVICE, manager.authorize(new Listener()));
    }

    @Test
    public void q360IsRefusedByTheMatcherLicence() {
        scanner = new Q360StandIn();
        scanner.attach(app, true);
        // enrol returns false, and authorize reports LICENSE_INVALID, for the Q360 scanner.
        assertFalse(manager.enrol(0, 5, new Listener()));
        assertEquals(IFingerprintDevice.enumErrorCode.LICENSE_INVALID, manager.authorize(new Listener()));
    }

    /**
     * Every callback is empty; these tests check only what the manager's calls return.
     */
    private static class Listener implements IFingerprintDevice.EventListener {
        public void onStartEnrolling() {}
        public void onStopEnrolling() {}
        public void onEnrolCompleted() {}
        public void onStartAuthorizing() {}
        public void onStopAuthorizing() {}
        public void beforeIOStarts() {}
        public void onFingerPresent() {}
        public void onFingerOn(Bitmap fpImage) {}
        public void onFingerOff() {}
        public void onQuestionSwipe(Bitmap fpImage, int retry, int guessingFingerNo, long elapsedTime) {}
        public void onProcessing() {}
        public void onForbid(Bitmap fpImage, int retry, int forbidType, long forbidDuration, int guessingFingerNo) {}
        public void onGoodSwipe(Bitmap fpImage, int swipeIndex, int fingerNo, int score, long duration) {}
        public void onGrant(Bitmap fpImage, int retry, int fingerNo, int score, long dateOfToday, int department, String seed) {}
        public void onIOCompleted() {}
        public void onIOError(int errorCode) {}
    }
}
