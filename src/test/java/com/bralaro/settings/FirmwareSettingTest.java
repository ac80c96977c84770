/*
 * Drives the firmware-update switch of Settings under Robolectric for a user who is logged in and
 * has a Q360 plate attached, bound and enrolled. The test starts a fresh process, attaches the
 * plate and runs WatchService by hand. It enrols one finger through QDeviceManager and waits until
 * the plate's serial is bound before it opens the hub's Settings page. The first tap on the row
 * asks for confirmation, and only the positive button turns FWUpdate on. The second tap turns it
 * off straight away. LicensedMatchingLibrary replaces MatchingLibrary's init and enroll so that a
 * single touch completes enrolment.
 */
package com.bralaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.bralaro.hardware.touchsensor.CardinalP.MatchingLibrary;
import com.bralaro.hardware.touchsensor.CardinalP.Sensor;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.FWUpdate;
import com.bralaro.qplatform.R;
import com.bralaro.service.WatchService;
import com.bralaro.ui.Screens;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import standin.natives.ShadowMatchingLibrary;
import standin.usb.FingerImages;
import standin.usb.Q360StandIn;
import utils.ReusableUtil;
import utils.SwitchPage;

/** The firmware-update row of Settings, for a user whose Q360 is attached, bound and enrolled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareSettingTest.LicensedMatchingLibrary.class)
public class FirmwareSettingTest {
    /**
     * Assigned inside the test from Screens.newProcess() and read again by tearDown.
     */
    private Application app;
    /**
     * JUnit makes a new instance for each test, so each test gets its own plate, which the test
     * attaches and tearDown detaches.
     */
    private final Q360StandIn plate = new Q360StandIn();

    /**
     * Runs after each test, whether it passed or failed: it releases the device manager of this
     * application, then detaches the plate.
     */
    @After
    public void tearDown() {
        QDeviceManager.getInstance(app).release();
        plate.detach(app);
    }

    @Test
    public void firmwareUpdateIsTurnedOnAfterConfirmingAndOffAtOnce() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        plate.attach(app, true);
        // Starts WatchService as the system would, so that it notices the attached plate. After
        // the one-second idle, GetLastTimeDongle must report the Q360.
        Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        Screens.idleFor(1000);
        assertEquals(DeviceType.Q360, ReusableUtil.GetLastTimeDongle(app));
        // Enrolment happens before the hub opens, so the user already has a finger when Settings
        // is shown.
        enrolOneFinger();

        final FragmentActivity hub = Screens.hub("secret1");
        // Each poll advances the looper 60 ms, then asks the hub's SNManager to verify the serial
        // the device manager reports. The wait ends once the binding is stored.
        Screens.waitFor("serial bound", new Callable<Boolean>() {
            public Boolean call() {
                Screens.idleFor(60);
                return SNManager.findSNManager(hub, "").verify(QDeviceManager.getInstance(hub).getSerialNumber());
            }
        });
        SwitchPage.switchPage(hub, SwitchPage.Page.Setting);
        View settings = Screens.page(hub, Settings.class).getView();
        // The switch image is kept so that each toggle can be checked against the drawable it
        // shows.
        ImageView state = (ImageView) settings.findViewById(R.settings.device_fw_update_switch);
        assertFalse(FWUpdate.isEnable(app));

        // First tap: a confirmation dialog opens, and the setting stays off while the dialog is
        // only showing.
        settings.findViewById(R.settings.device_fw_update_layout).performClick();
        Screens.idleFor(200);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(R.string.fw_update_msg), shadowOf(ask).getMessage().toString());
        assertFalse(FWUpdate.isEnable(app));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleFor(200);
        assertTrue(FWUpdate.isEnable(app));
        // getCreatedFromResId gives the resource the ImageView's drawable was built from, so this
        // checks that the image follows the setting.
        assertEquals(R.drawable.switch_on, shadowOf(state.getDrawable()).getCreatedFromResId());

        // Second tap while the switch is on: no button is pressed, yet after 200 ms the setting
        // and the image are both off.
        settings.findViewById(R.settings.device_fw_update_layout).performClick();
        Screens.idleFor(200);
        assertFalse(FWUpdate.isEnable(app));
        assertEquals(R.drawable.switch_off, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    /** One touch on the plate; the licensed matcher completes the enrolment with it. */
    private void enrolOneFinger() throws Exception {
        // Holds the names of the listener callbacks. It is synchronized so that callbacks arriving
        // on other threads can add to it while the test thread reads it.
        final Set<String> events = Collections.synchronizedSet(new HashSet<String>());
        // The dynamic proxy implements every EventListener method at once: each call records its
        // method name and returns null. This works only while those methods return void or a
        // reference type, because null cannot be unboxed to a primitive.
        IFingerprintDevice.EventListener listener = (IFingerprintDevice.EventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IFingerprintDevice.EventListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        events.add(method.getName());
                        return null;
                    }
                });
        QDeviceManager manager = QDeviceManager.getInstance(app);
        // enrol must return true for the session to start; the callbacks then reach the proxy.
        assertTrue(manager.enrol(1, 1, listener));
        // Touching only after the plate has sent at least two frames means capture is already
        // running when the finger image appears.
        Screens.waitFor("the sensor's first frames", new Callable<Boolean>() {
            public Boolean call() {
                return plate.framesSent() >= 2;
            }
        });
        // Finger image 1, sized to the sensor's full width and height.
        plate.touch(FingerImages.finger(1, Sensor.SENSOR_WIDTH, Sensor.SENSOR_HEIGHT));
        // The finger must be reported on before it is lifted. The shadowed enroll then finishes
        // enrolment in one call, so this single touch is enough.
        awaitEvent(events, "onFingerOn");
        plate.lift();
        awaitEvent(events, "onEnrolCompleted");
        assertEquals(1, manager.getFingerLength(true));
    }

    /**
     * Waits through Screens.waitFor until the proxy has recorded a callback with this method name,
     * which also serves as the wait's label.
     */
    private static void awaitEvent(final Set<String> events, final String name) throws Exception {
        Screens.waitFor(name, new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(name);
            }
        });
    }

    /** The matcher as if its licence were there, so that the test starts past that check. Only tests use it. */
    @Implements(value = MatchingLibrary.class, isInAndroidSdk = false)
    public static class LicensedMatchingLibrary extends ShadowMatchingLibrary {
        /**
         * Reports success without reading the asset manager or the path.
         */
        @Implementation
        protected static boolean init(AssetManager assetManager, String path) {
            return true;
        }

        /**
         * Finishes enrolment at once, whatever the width and security level: the listener gets a
         * copy of the raw frame, so it owns an array separate from the caller's, and 100 is
         * returned.
         */
        @Implementation
        protected static int enroll(int width, byte[] raw, int securityLevel, MatchingLibrary.EnrollmentListener listener) {
            listener.onFinished(raw.clone());
            return 100;
        }
    }
}
