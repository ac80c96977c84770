// Stand-in for the kernel's USB request queue: a queued request is carried to the attached UsbStandIn at once and then completes.
package standin.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowUsbBulkRequest {
    @RealObject
    private UsbRequest realRequest;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ShadowUsbConnection shadowConnection = Shadow.extract(connection);
        // Unlike Android, where a queued request runs asynchronously and completes later, the
        // transfer here finishes inside queue and the request is completed before queue returns.
        int n = shadowConnection.transfer(endpoint, buffer.array(), buffer.arrayOffset() + buffer.position(), length, 0);
        if (n < 0)
            return false;
        buffer.position(buffer.position() + n);
        shadowConnection.completed.add(realRequest);
        return true;
    }

    @Implementation
    protected void close() {
        connection = null;
    }
}
