/*
 * Runs ReusableUtil against Robolectric's shadow USB manager, so each test sets which devices are
 * attached and whether permission is granted. The first test feeds GetDeviceStatusMsg several
 * check masks in three states: no device, a device without permission, and the same device with
 * permission. The second test attaches a permitted device, lets WatchService handle a permission
 * intent, and expects GetLastTimeDongle to go from null to QCase1.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.bralaro.qplatform.QConfig.CheckDeviceType;
import com.bralaro.qplatform.R;
import com.bralaro.service.WatchService;
import com.elrevia.hardware.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class ReusableUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));

    private UsbDevice dongle(int vendorId, int productId) {
        // Builds a device with the given ids on a fixed bus path, with no configurations; its
        // serial reader returns "SN1" whatever package asks.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "m", "p", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            public String getSerial(String packageName) {
                return "SN1";
            }
        });
    }

    @Test
    public void deviceStatusNamesTheFirstFailingCheckOfTheMask() {
        int attachOtgPermission = CheckDeviceType.ATTACH | CheckDeviceType.SUPPORT_OTG | CheckDeviceType.PERMISSION;
        // An empty mask checks nothing, so the message is empty.
        assertEquals("", ReusableUtil.GetDeviceStatusMsg(context, 0, null));
        // With nothing attached, the ATTACH failure is reported even when PERMISSION is in the
        // mask too.
        assertEquals(context.getString(R.string.attach_dongle), ReusableUtil.GetDeviceStatusMsg(context, CheckDeviceType.ALL, null));
        assertEquals(context.getString(R.string.attach_dongle), ReusableUtil.GetDeviceStatusMsg(context, attachOtgPermission, null));
        assertEquals(context.getString(R.string.no_USB_permission), ReusableUtil.GetDeviceStatusMsg(context, CheckDeviceType.PERMISSION, null));

        UsbDevice device = dongle(10595, 0x1000);
        // The second argument of addOrUpdateUsbDevice is whether permission is granted, so here
        // the device is attached without permission.
        usb.addOrUpdateUsbDevice(device, false);
        assertEquals("", ReusableUtil.GetDeviceStatusMsg(context, CheckDeviceType.ATTACH | CheckDeviceType.SUPPORT_OTG, null));
        assertEquals(context.getString(R.string.no_USB_permission), ReusableUtil.GetDeviceStatusMsg(context, attachOtgPermission, null));
        usb.addOrUpdateUsbDevice(device, true);
        assertEquals("", ReusableUtil.GetDeviceStatusMsg(context, attachOtgPermission, null));
    }

    @Test
    public void dongleSeenWithPermissionIsRememberedAsTheLastOne() {
        // get() returns the service without running its onCreate.
        WatchService service = Robolectric.buildService(WatchService.class).get();
        assertNull(ReusableUtil.GetLastTimeDongle(context));
        usb.addOrUpdateUsbDevice(dongle(0x0403, 0x6014), true);
        service.update(new Intent("ACTION_GOT_PERMISSION"));
        // The vendor and product pair attached above is expected to come back as QCase1.
        assertEquals(DeviceType.QCase1, ReusableUtil.GetLastTimeDongle(context));
    }
}
