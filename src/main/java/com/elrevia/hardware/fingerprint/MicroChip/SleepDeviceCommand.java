/*
 * Sends the sleep command and returns whether sending it succeeded, reading no reply from the
 * device.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.elrevia.hardware.MicroChip.BaseCommand;

final class SleepDeviceCommand extends BaseCommand {

    private static final byte[] COMMAND = new byte[]{ (byte)0x83, 0x03 };

    public SleepDeviceCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        super(usbDevice, usbDeviceConnection, null);
    }

    @Override
    public Object exec(Object... args) {
        super.exec(args);

        return sendCommandPacket(COMMAND);
    }

}
