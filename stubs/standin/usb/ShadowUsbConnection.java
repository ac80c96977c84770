// Stand-in for the kernel's USB transfers: carries a connection's bulk and control transfers to the attached UsbStandIn.
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    /** Requests that have completed, in order, for requestWait. */
    final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<UsbRequest>();

    UsbStandIn standIn() {
        return UsbStandIn.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
    }

    int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn standIn = standIn();
        if (standIn == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
            return standIn.toHost(buffer, offset, length, timeout);
        // An OUT transfer here ignores the timeout and always reports all length bytes as sent,
        // unlike Android, where a bulk OUT transfer can time out and return a negative count.
        standIn.fromHost(buffer, offset, length);
        return length;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbStandIn standIn = standIn();
        return standIn == null ? null : standIn.rawDescriptors();
    }

    @Implementation
    protected String getSerial() {
        UsbStandIn standIn = standIn();
        return standIn == null ? null : standIn.serial();
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbStandIn standIn = standIn();
        // The timeout is ignored here, unlike Android's controlTransfer, which gives up and
        // returns a negative count once it expires.
        return standIn == null ? -1 : standIn.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return transfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return transfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected UsbRequest requestWait() {
        try {
            return completed.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
