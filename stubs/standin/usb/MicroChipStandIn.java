// Stand-in for a QRider or QCase2 scanner: a MicroChip USB controller with a 128-pixel swipe sensor, a 1 MiB SPI flash and power states.
package standin.usb;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Every command is one 64-byte OUT packet: two command bytes, then its int or short arguments
 * (big-endian, as the driver's Converter writes them). Scan mode answers each swipe with rounds of
 * a 5-byte status and two 512-byte image blocks, the last round with the finger-off status; flash
 * reads answer the bytes asked for, flash writes take the data packets that follow the command.
 */
public final class MicroChipStandIn extends UsbStandIn {
    public static final int QCASE2 = 0x1000, QRIDER = 0x1001;
    private static final int PACKET = 64, BLOCK = 512;
    private static final int READ_FLASH = 0x8102, WRITE_FLASH = 0x8002, SCAN_MODE = 0x8101;
    private static final int IDLE = 0x8301, RESUME = 0x8302, SLEEP = 0x8303, ABORT = 0x8304;
    private static final byte[] FINGER_ON = new byte[5];
    private static final byte[] FINGER_OFF = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    private final byte[] flash = new byte[1 << 20];
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private final LinkedList<byte[]> swipes = new LinkedList<byte[]>();
    private boolean scanning;
    private int writeAddress, writeLeft;
    private String power = "Resume";
    private int minutesToIdle = -1;

    /** A factory-programmed scanner: serial number and device id in both copies, the rest erased. */
    public MicroChipStandIn(int productId, String serialNumber, String deviceId) {
        super(0x2963, productId, 0x0100, productId == QRIDER ? "QRider" : "QCase2", serialNumber, PACKET);
        Arrays.fill(flash, (byte) 0xFF);
        for (int offset : new int[] { 0xE0000, 0xF0000 })
            System.arraycopy(serialNumber.getBytes(), 0, flash, offset, serialNumber.length());
        for (int offset : new int[] { 0xE2000, 0xF2000 })
            System.arraycopy(deviceId.getBytes(), 0, flash, offset, deviceId.length());
    }

    /** One swipe of a finger image, 128 pixels wide, over the sensor; sent once scan mode asks. */
    public synchronized void swipe(byte[] fingerImage) {
        swipes.add(fingerImage);
        stream();
    }

    /** The power command last given: Idle, Resume or Sleep. */
    public synchronized String power() {
        return power;
    }

    /** The minutes to idle that the last resume command carried, -1 before any. */
    public synchronized int minutesToIdle() {
        return minutesToIdle;
    }

    @Override
    protected synchronized void fromHost(byte[] data, int offset, int length) {
        if (writeLeft > 0) {
            int n = Math.min(length, writeLeft);
            System.arraycopy(data, offset, flash, writeAddress, n);
            writeAddress += n;
            writeLeft -= n;
            return;
        }
        ByteBuffer packet = ByteBuffer.wrap(data, offset, length);
        int command = packet.getShort() & 0xFFFF;
        if (command == READ_FLASH) {
            int address = packet.getInt();
            answers.write(flash, address, packet.getInt());
        } else if (command == WRITE_FLASH) {
            writeAddress = packet.getInt();
            writeLeft = packet.getInt();
        } else if (command == SCAN_MODE) {
            scanning = true;
            stream();
        } else if (command == RESUME) {
            power = "Resume";
            minutesToIdle = packet.getShort();
        } else if (command == IDLE) {
            power = "Idle";
        } else if (command == SLEEP) {
            power = "Sleep";
        } else if (command == ABORT) {
            scanning = false;
            answers.reset();
        }
        notifyAll();
    }

    /** In scan mode, the next swipe: status and two blocks per round, then finger-off and two blocks. */
    private void stream() {
        if (!scanning || swipes.isEmpty())
            return;
        scanning = false;
        byte[] image = swipes.removeFirst();
        for (int at = 0; at < image.length; at += 2 * BLOCK) {
            answers.write(FINGER_ON, 0, FINGER_ON.length);
            answers.write(block(image, at), 0, BLOCK);
            answers.write(block(image, at + BLOCK), 0, BLOCK);
        }
        answers.write(FINGER_OFF, 0, FINGER_OFF.length);
        answers.write(block(image, image.length), 0, BLOCK);
        answers.write(block(image, image.length), 0, BLOCK);
        notifyAll();
    }

    /** 512 bytes of the image from that offset, 0xFF where the image has ended. */
    private static byte[] block(byte[] image, int at) {
        byte[] block = new byte[BLOCK];
        Arrays.fill(block, (byte) 0xFF);
        if (at < image.length)
            System.arraycopy(image, at, block, 0, Math.min(BLOCK, image.length - at));
        return block;
    }

    @Override
    protected synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        return take(answers, buffer, offset, length, timeoutMs);
    }
}
