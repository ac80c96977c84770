/*
 * Robolectric tests that check the biometrics device manager can reach the in-process QService
 * through a bound binder. The first test registers the service's binder for the component the
 * client binds to, then lists the built-in devices. The second test registers nothing and checks
 * the errors the manager reports when no binding is available.
 */
package com.bralaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client SDK reaches QService over the binder link.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Each test gets the manager through getInstance, so it is shut down after every test.
        BiometricsDeviceManager.getInstance(app).shutdown();
    }

    @Test
    public void setupThenListDevicesGivesTheBuiltinDevices() {
        QService service = Robolectric.buildService(QService.class).create().get();
        // Robolectric hands this binder to any bindService call for exactly this component, so the
        // client reaches the created service without a real process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(ServiceClient.appName, QService.class.getName()), service.onBind(new Intent()));
        BiometricsDeviceManager manager = BiometricsDeviceManager.getInstance(app);
        // Setup returns NoError only once that binding succeeds.
        assertEquals(ErrorCode.NoError, manager.setup(""));

        Vector<BiometricsDevice> devices = new Vector<BiometricsDevice>();
        assertEquals(ErrorCode.NoError, manager.listDevice(devices));
        // The built-in list puts Passcode at index 0 and a built-in Voice device at index 2.
        assertEquals(BiometricsDeviceType.Passcode, devices.get(0).getDeviceType());
        assertEquals(BiometricsDeviceType.Voice, devices.get(2).getDeviceType());
        assertEquals(DeviceModel.Builtin, devices.get(2).getDeviceModel());
        assertEquals(ErrorCode.NoError, manager.isDeviceExisted(devices.get(2)));
    }

    @Test
    public void withoutTheServiceSetupReportsABrokenPipe() {
        // With no binder registered, the bind fails and setup reports BrokenPipe.
        assertEquals(ErrorCode.BrokenPipe, BiometricsDeviceManager.getInstance(app).setup(""));
        // The license status stays InvalidLicense because setup never reached the service.
        assertEquals(ErrorCode.InvalidLicense, BiometricsDeviceManager.getInstance(app).getLicenseStatus());
    }
}
