// Stand-in for a QCase1 scanner: an FTDI FT232H bridge ("FPCSSD") in MPSSE mode with an FPC1080 swipe sensor and a 1 MiB MX25L SPI flash behind it.
package standin.usb;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

/**
 * Executes the MPSSE byte stream the host writes and queues what the chip answers. The sensor
 * (chip select ADBUS3) is swiped with the fingers given to swipe(); the flash (chip select ADBUS4)
 * keeps its contents for the life of this object.
 */
public final class QCase1StandIn extends UsbStandIn {
    private static final int PACKET = 512;
    private static final int WIDTH = 128;
    private static final int SLICE_ROWS = 8;

    private final byte[] flash = new byte[1 << 20];
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private boolean mpsse;
    private int lowValue, lowDirection, highValue, highDirection;
    private final Random noise = new Random(1);

    // FPC1080 sensor
    private final LinkedList<byte[]> swipes = new LinkedList<byte[]>();
    private byte[] finger;
    private int row;
    private byte[] captured, readOut;
    private boolean detecting, irq;
    private int interrupt, sensorCommand, sensorCount, sensorRead, latched;
    private final byte[] smartData = { 0, 0, 0, SLICE_ROWS, 0 };

    // MX25L flash
    private boolean writeEnabled, dummyPending;
    private int flashCommand, flashCount, flashAddress, programmed;

    /** A factory-programmed scanner: serial number and device id in both copies, the rest erased. */
    public QCase1StandIn(String serialNumber, String deviceId) {
        super(0x0403, 0x6014, 0x0900, "FPCSSD", serialNumber, PACKET);
        Arrays.fill(flash, (byte) 0xFF);
        for (int offset : new int[] { 0xE0000, 0xF0000 })
            System.arraycopy(serialNumber.getBytes(), 0, flash, offset, serialNumber.length());
        for (int offset : new int[] { 0xE2000, 0xF2000 })
            System.arraycopy(deviceId.getBytes(), 0, flash, offset, deviceId.length());
    }

    /** Queues one swipe of a finger image, 128 pixels wide, over the sensor. */
    public synchronized void swipe(byte[] fingerImage) {
        swipes.add(fingerImage);
        touch();
        run();
    }

    @Override
    protected synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x40 && request == 0 && value == 1)
            answers.reset();
        else if (requestType == 0x40 && request == 0 && value == 2)
            commands.reset();
        else if (requestType == 0x40 && request == 0x0B)
            mpsse = (value >> 8) == 2;
        return super.control(requestType, request, value, index, buffer, length);
    }

    @Override
    protected synchronized void fromHost(byte[] data, int offset, int length) {
        // Unlike the FT232H, which in its default UART mode would send these bytes out over the
        // serial line, this stub drops everything written before MPSSE mode is set.
        if (!mpsse)
            return;
        commands.write(data, offset, length);
        run();
    }

    /** Status bytes 0x32 0x60 lead every packet, as the chip sends them. */
    @Override
    protected synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        if (answers.size() == 0) {
            try {
                wait(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] data = answers.toByteArray();
        int n = 0, taken = 0;
        do {
            buffer[offset + n++] = 0x32;
            buffer[offset + n++] = 0x60;
            int chunk = Math.min(Math.min(PACKET - 2, length - n), data.length - taken);
            System.arraycopy(data, taken, buffer, offset + n, chunk);
            n += chunk;
            taken += chunk;
        } while (taken < data.length && length - n > 2);
        answers.reset();
        answers.write(data, taken, data.length - taken);
        return n;
    }

    /** Executes every complete command; a wait for the sensor IRQ holds the rest back. */
    private void run() {
        byte[] stream = commands.toByteArray();
        int pos = 0;
        while (pos < stream.length) {
            int op = stream[pos] & 0xFF;
            int size = op == 0x80 || op == 0x82 || op == 0x86 || op == 0x20 || op == 0x11 ? 3 : 1;
            if (op == 0x11 && pos + 3 <= stream.length)
                size += (stream[pos + 1] & 0xFF) + ((stream[pos + 2] & 0xFF) << 8) + 1;
            if (pos + size > stream.length || (op == 0x88 && !irq))
                break;
            int count = size == 3 ? (stream[pos + 1] & 0xFF) + ((stream[pos + 2] & 0xFF) << 8) + 1 : 0;
            switch (op) {
            case 0x80:
                setLowPins(stream[pos + 1] & 0xFF, stream[pos + 2] & 0xFF);
                break;
            case 0x82:
                boolean wasReset = (highValue & 0x40) == 0;
                highValue = stream[pos + 1] & 0xFF;
                highDirection = stream[pos + 2] & 0xFF;
                if ((highDirection & 0x40) != 0 && wasReset && (highValue & 0x40) != 0)
                    resetSensor();
                break;
            case 0x11:
                for (int i = pos + 3; i < pos + size; i++)
                    spiOut(stream[i] & 0xFF);
                break;
            case 0x20:
                for (int i = 0; i < count; i++)
                    answers.write(spiIn());
                break;
            case 0x83:
                answers.write((highValue & highDirection) | ((highDirection & 0x20) == 0 && irq ? 0x20 : 0));
                break;
            case 0x85: case 0x86: case 0x87: case 0x88: case 0x8A: case 0x8D: case 0x97:
                break;
            // Only the opcodes listed above are modelled. Any other opcode gets the bad-command
            // reply 0xFA plus the opcode, even opcodes the real MPSSE engine supports, such as
            // 0x31 for clocking bytes in and out at once.
            default:
                answers.write(0xFA);
                answers.write(op);
            }
            pos += size;
        }
        commands.reset();
        commands.write(stream, pos, stream.length - pos);
        notifyAll();
    }

    private boolean sensorSelected() {
        return (lowDirection & 0x08) != 0 && (lowValue & 0x08) == 0;
    }

    private boolean flashSelected() {
        return (lowDirection & 0x10) != 0 && (lowValue & 0x10) == 0;
    }

    private void setLowPins(int value, int direction) {
        boolean sensor = sensorSelected(), flashChip = flashSelected();
        lowValue = value;
        lowDirection = direction;
        if (!sensor && sensorSelected())
            sensorCount = 0;
        if (flashChip && !flashSelected())
            endFlashCommand();
        if (!flashChip && flashSelected())
            flashCount = 0;
    }

    private void spiOut(int b) {
        if (sensorSelected())
            sensorOut(b);
        else if (flashSelected())
            flashOut(b);
    }

    private int spiIn() {
        if (sensorSelected())
            return sensorIn();
        if (flashSelected())
            return flashIn();
        return 0xFF;
    }

    // ---- FPC1080: commands and register addresses share the first byte of a frame ----

    private void resetSensor() {
        finger = null;
        detecting = false;
        raise(0xFF);
    }

    private void raise(int value) {
        interrupt = value;
        irq = true;
    }

    private void touch() {
        if (detecting && !swipes.isEmpty()) {
            finger = swipes.poll();
            row = 0;
            detecting = false;
            raise(0x01);
        }
    }

    private byte[] capture() {
        if (finger == null || (row + SLICE_ROWS) * WIDTH > finger.length)
            return null;
        byte[] slice = Arrays.copyOfRange(finger, row * WIDTH, (row + SLICE_ROWS) * WIDTH);
        for (int i = 0; i < slice.length; i++)
            slice[i] = (byte) Math.max(0, Math.min(255, (slice[i] & 0xFF) + noise.nextInt(17) - 8));
        return slice;
    }

    private void sensorOut(int b) {
        if (sensorCount++ > 0)
            return;
        sensorCommand = b;
        sensorRead = 0;
        switch (b) {
        case 0x64: // read interrupts with clear
            latched = interrupt;
            interrupt = 0;
            irq = false;
            break;
        case 0x9C: // HW_ID
            latched = 0x1A;
            break;
        case 0x24: // wait for finger present
            detecting = true;
            touch();
            break;
        case 0x34: // idle
            detecting = false;
            finger = null;
            raise(0x80);
            break;
        case 0xC0: // capture image
            captured = capture();
            raise(0x80);
            break;
        case 0x48: // set smart sensor reference
            raise(0x80);
            break;
        case 0xCC: // read the last image and capture the next
            readOut = captured;
            row += SLICE_ROWS;
            captured = capture();
            if (readOut == null)
                finger = null;
            raise(readOut == null ? 0x82 : 0x80);
            break;
        default:
            latched = 0;
        }
    }

    private int sensorIn() {
        int i = sensorRead++;
        if (sensorCommand == 0xCC)
            return readOut == null || i >= readOut.length ? 0 : readOut[i] & 0xFF;
        if (sensorCommand == 0x10)
            return i < smartData.length ? smartData[i] : 0;
        return latched;
    }

    // ---- MX25L: commands run when chip select is released ----

    private void flashOut(int b) {
        flashCount++;
        // The MX25L clears write enable on command 0x04 (write disable), but this stub ignores
        // that command, so write enable stays set until an erase or a page program uses it up.
        if (flashCount == 1) {
            flashCommand = b;
            flashAddress = 0;
            programmed = 0;
            if (b == 0x06)
                writeEnabled = true;
        } else if (flashCount <= 4) {
            flashAddress = (flashAddress << 8) | b;
            dummyPending = flashCommand == 0x0B;
        } else if (flashCommand == 0x02 && writeEnabled) {
            int page = flashAddress & 0xFFF00;
            flash[page | ((flashAddress + programmed++) & 0xFF)] &= (byte) b;
        }
    }

    private int flashIn() {
        // This status reply never sets the write-in-progress bit 0 that the MX25L raises while it
        // erases or programs, because here every erase or program finishes at once.
        if (flashCommand == 0x05)
            return writeEnabled ? 0x02 : 0x00;
        if (flashCommand == 0x0B && dummyPending) {
            dummyPending = false;
            return 0xFF;
        }
        if (flashCommand == 0x03 || flashCommand == 0x0B)
            return flash[flashAddress++ & 0xFFFFF] & 0xFF;
        return 0xFF;
    }

    /** Sector erase (4 KiB) and page program need a write enable, which they use up. */
    private void endFlashCommand() {
        if (writeEnabled && flashCommand == 0x20) {
            int sector = flashAddress & 0xFF000;
            Arrays.fill(flash, sector, sector + 0x1000, (byte) 0xFF);
        }
        if (flashCommand == 0x20 || flashCommand == 0x02)
            writeEnabled = false;
    }
}
