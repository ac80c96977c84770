// Stand-in for the BioPass Bluetooth fingerprint reader: a plain device on Robolectric's Bluetooth shadows that serves GATT service fff0 and answers the app's "USBC" requests with "USBS" replies, matching the finger a run swipes.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BioPassReader {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID REQUEST = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID REPLY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID EVENT = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int REQUEST_SIGNATURE = 0x43425355; // "USBC"
    private static final int REPLY_SIGNATURE = 0x53425355;   // "USBS"

    private static final int UNREGISTER = 0x4081, SERIAL = 0x4083, DEVICE_ID = 0x4084, ENROLLED = 0x4085,
            VERIFY = 0x4086, ENROLL = 0x4087, RELEASE = 0x4088;
    // Result codes in byte 8 of a reply.
    private static final byte SUCCESS = 0, NO_TEMPLATE = 1, UNKNOWN_ERROR = 3, VERIFY_FAIL = 4;

    /** Payload of one notification with the default ATT MTU. */
    private static final int NOTIFY_SIZE = 20;

    private final BluetoothDevice device;
    private final String serialNumber;
    private final String deviceId;
    /** Enrolled finger per slot; the 2-byte bitmap of ENROLLED has room for 16. */
    private final String[] slots = new String[16];
    /** The reader's radio: replies and link events leave from this thread. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    /** A verify or enrol request that waits for swipes. */
    private Link waitingLink;
    private int waitingCommand;
    private int enrolSlot;
    private final List<String> swipes = new ArrayList<String>();
    private int swipesNeeded;

    public BioPassReader(String address, String name, String serialNumber, String deviceId) {
        this.serialNumber = serialNumber;
        this.deviceId = deviceId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** One advertisement, seen by every LE scan running on the phone. */
    public void advertise() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** A finger enrolled on the reader before the run. */
    public BioPassReader holding(int slot, String finger) {
        slots[slot] = finger;
        return this;
    }

    /**
     * A finger laid on the sensor: the reader takes it as its next swipe once a verify or enrol
     * waits for one. False when nothing asked for a finger within five seconds.
     */
    public boolean swipe(final String finger) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                boolean taken = radio.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        if (waitingLink == null) {
                            return false;
                        }
                        onSwipe(finger);
                        return true;
                    }
                }).get();
                if (taken) {
                    return true;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic reply = notifying(REPLY);
        BluetoothGattCharacteristic event = notifying(EVENT);
        service.addCharacteristic(reply);
        service.addCharacteristic(event);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(reply);
        shadow.allowCharacteristicNotification(event);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), reply));
        radio.submit(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * Stands between the shadow GATT and the app's callback: passes every event on and takes the
     * app's writes as requests to the reader.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic reply;
        volatile boolean subscribed;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic reply) {
            this.gatt = gatt;
            this.app = app;
            this.reply = reply;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                subscribed = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == reply) {
                subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] request = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            radio.submit(new Runnable() {
                @Override
                public void run() {
                    onRequest(Link.this, request);
                }
            });
        }
    }

    private void onRequest(Link link, byte[] request) {
        if (request.length < 8 || le(request, 0, 4) != REQUEST_SIGNATURE) {
            return;
        }
        int command = le(request, 4, 2);
        byte[] data = Arrays.copyOfRange(request, 8, Math.min(request.length, 8 + le(request, 6, 2)));

        switch (command) {
            case SERIAL:
                send(link, command, SUCCESS, serialNumber.getBytes(Charset.forName("US-ASCII")));
                break;
            case DEVICE_ID:
                send(link, command, SUCCESS, deviceId.getBytes(Charset.forName("US-ASCII")));
                break;
            case ENROLLED: {
                int bits = 0;
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        bits |= 1 << i;
                    }
                }
                send(link, command, SUCCESS, new byte[]{(byte) bits, (byte) (bits >> 8)});
                break;
            }
            case UNREGISTER: {
                int slot = data.length > 0 ? data[0] & 0xFF : -1;
                if (slot < 0 || slot >= slots.length) {
                    send(link, command, UNKNOWN_ERROR, new byte[0]);
                } else if (slots[slot] == null) {
                    send(link, command, NO_TEMPLATE, new byte[0]);
                } else {
                    slots[slot] = null;
                    send(link, command, SUCCESS, new byte[0]);
                }
                break;
            }
            case VERIFY:
                hold(link, command, 0, 1);
                break;
            case ENROLL: {
                int slot = data.length > 0 ? data[0] & 0xFF : -1;
                if (slot < 0 || slot >= slots.length) {
                    send(link, command, UNKNOWN_ERROR, new byte[0]);
                } else {
                    hold(link, command, slot, data.length > 1 ? Math.max(1, data[1] & 0xFF) : 1);
                }
                break;
            }
            case RELEASE:
                waitingLink = null;
                send(link, command, SUCCESS, new byte[0]);
                break;
            default:
                send(link, command, UNKNOWN_ERROR, new byte[0]);
                break;
        }
    }

    private void hold(Link link, int command, int slot, int swipesNeeded) {
        waitingLink = link;
        waitingCommand = command;
        enrolSlot = slot;
        this.swipesNeeded = swipesNeeded;
        swipes.clear();
    }

    private void onSwipe(String finger) {
        Link link = waitingLink;
        if (link == null) {
            return;
        }
        swipes.add(finger);
        if (swipes.size() < swipesNeeded) {
            return;
        }
        waitingLink = null;

        if (waitingCommand == VERIFY) {
            boolean anyEnrolled = false;
            for (int i = 0; i < slots.length; i++) {
                anyEnrolled |= slots[i] != null;
                if (finger.equals(slots[i])) {
                    send(link, VERIFY, SUCCESS, new byte[]{(byte) i});
                    return;
                }
            }
            send(link, VERIFY, anyEnrolled ? VERIFY_FAIL : NO_TEMPLATE, new byte[0]);
        } else {
            // Every swipe of one enrolment must be the same finger.
            for (String s : swipes) {
                if (!s.equals(swipes.get(0))) {
                    send(link, ENROLL, VERIFY_FAIL, new byte[0]);
                    return;
                }
            }
            slots[enrolSlot] = finger;
            send(link, ENROLL, SUCCESS, new byte[]{(byte) enrolSlot});
        }
    }

    /** Header, result code and data, cut into notifications. Nothing goes out unsubscribed. */
    private void send(Link link, int command, byte code, byte[] data) {
        if (!link.subscribed) {
            return;
        }
        byte[] frame = new byte[9 + data.length];
        for (int i = 0; i < 4; i++) {
            frame[i] = (byte) (REPLY_SIGNATURE >> (8 * i));
        }
        frame[4] = (byte) command;
        frame[5] = (byte) (command >> 8);
        frame[6] = (byte) data.length;
        frame[7] = (byte) (data.length >> 8);
        frame[8] = code;
        System.arraycopy(data, 0, frame, 9, data.length);

        for (int offset = 0; offset < frame.length; offset += NOTIFY_SIZE) {
            byte[] piece = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + NOTIFY_SIZE));
            link.reply.setValue(piece);
            link.app.onCharacteristicChanged(link.gatt, link.reply, piece);
        }
    }

    private static int le(byte[] b, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }
}
