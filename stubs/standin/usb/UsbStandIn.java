// Stand-in for a USB fingerprint scanner on Robolectric's ShadowUsbManager: its descriptors and the bytes it exchanges with the host.
package standin.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A device with one interface of two bulk endpoints. ShadowUsbConnection and ShadowUsbBulkRequest
 * carry the transfers of a connection to the attached stand-in.
 */
public abstract class UsbStandIn {
    private static final Map<String, UsbStandIn> ATTACHED = new ConcurrentHashMap<String, UsbStandIn>();
    private static int nextAddress = 2;

    public final UsbDevice device;
    private final int vendorId, productId, bcdDevice;
    private final String product, serial;

    protected UsbStandIn(int vendorId, int productId, int bcdDevice, String product, String serial, int maxPacket) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.bcdDevice = bcdDevice;
        this.product = product;
        this.serial = serial;
        UsbInterface usbInterface = new UsbInterface(0, 0, product, 0xFF, 0xFF, 0xFF);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, 2, maxPacket, 0), new UsbEndpoint(0x02, 2, maxPacket, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, product, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", nextAddress++), vendorId, productId,
                0, 0, 0, "Stand-in", product, "1.0", new UsbConfiguration[] { configuration }, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return UsbStandIn.this.serial;
                    }
                });
    }

    /** Plugs the device in; without permission the app sees it but may not open it. */
    public void attach(Context context, boolean permitted) {
        ATTACHED.put(device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        ATTACHED.remove(device.getDeviceName());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static UsbStandIn of(UsbDevice usbDevice) {
        return usbDevice == null ? null : ATTACHED.get(usbDevice.getDeviceName());
    }

    /** Bytes the host sent on the bulk OUT endpoint. */
    protected abstract void fromHost(byte[] data, int offset, int length);

    /** Fills the host's bulk IN buffer; returns the byte count or -1. */
    protected abstract int toHost(byte[] buffer, int offset, int length, int timeoutMs);

    /**
     * Moves queued answers into the host's buffer, waiting for them like the device does (a
     * timeout of 0 or less waits for ever); the caller holds this object's lock.
     */
    protected int take(ByteArrayOutputStream answers, byte[] buffer, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (answers.size() == 0) {
                long left = timeoutMs > 0 ? deadline - System.currentTimeMillis() : 0;
                if (timeoutMs > 0 && left <= 0)
                    return -1;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        byte[] data = answers.toByteArray();
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        answers.reset();
        answers.write(data, n, data.length - n);
        return n;
    }

    /** Vendor requests succeed; GET_DESCRIPTOR answers the product and serial strings. */
    protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if ((requestType & 0x80) == 0 || request != 6 || (value >> 8) != 3)
            return 0;
        String text = (value & 0xFF) == 2 ? product : (value & 0xFF) == 3 ? serial : "Stand-in";
        int n = Math.min(length, 2 + 2 * text.length());
        byte[] descriptor = new byte[2 + 2 * text.length()];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        for (int i = 0; i < text.length(); i++)
            descriptor[2 + 2 * i] = (byte) text.charAt(i);
        System.arraycopy(descriptor, 0, buffer, 0, n);
        return n;
    }

    /** The 18-byte device descriptor, with manufacturer, product and serial strings 1, 2 and 3. */
    byte[] rawDescriptors() {
        return new byte[] { 18, 1, 0, 2, 0, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
                (byte) productId, (byte) (productId >> 8), (byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1 };
    }

    String serial() {
        return serial;
    }
}
