// Stand-in for a Q360 touch scanner: answers the capture commands with 112x88 frames of what lies on it.
package standin.usb;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Shows a bright empty plate until touch() lays a finger image on it. */
public final class Q360StandIn extends UsbStandIn {
    public static final int WIDTH = 112, HEIGHT = 88;
    private static final int STARTCAP = 0x0281, GETIMG = 0x0181;

    private byte[] plate = empty();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private int framesSent;

    public Q360StandIn() {
        super(10595, 0x1002, 0x0100, "Q360", "Q360-0001", 64);
    }

    private static byte[] empty() {
        byte[] image = new byte[WIDTH * HEIGHT];
        Arrays.fill(image, (byte) 220);
        return image;
    }

    public synchronized void touch(byte[] fingerImage) {
        plate = fingerImage.clone();
    }

    /** Frames sent so far; the driver takes the first one as the empty plate. */
    public synchronized int framesSent() {
        return framesSent;
    }

    public synchronized void lift() {
        plate = empty();
    }

    /** A 32-byte command block "USBC", command word big-endian at 14. */
    @Override
    protected synchronized void fromHost(byte[] data, int offset, int length) {
        if (length < 16 || data[offset] != 'U' || data[offset + 1] != 'S' || data[offset + 2] != 'B' || data[offset + 3] != 'C')
            return;
        int command = ((data[offset + 14] & 0xFF) << 8) | (data[offset + 15] & 0xFF);
        if (command == STARTCAP) {
            byte[] status = new byte[32];
            System.arraycopy("USBS".getBytes(), 0, status, 0, 4);
            answers.write(status, 0, status.length);
        } else if (command == GETIMG) {
            answers.write(plate, 0, plate.length);
            framesSent++;
        }
        notifyAll();
    }

    @Override
    protected synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        return take(answers, buffer, offset, length, timeoutMs);
    }
}
