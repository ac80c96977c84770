/*
 * Sends the resume command with a short argument and returns whether sending it succeeded; no
 * reply is read.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.elrevia.hardware.MicroChip.BaseCommand;

final class ResumeDeviceCommand extends BaseCommand {

    private static final byte[] COMMAND = new byte[]{ (byte)0x83, 0x02 };

    public ResumeDeviceCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        super(usbDevice, usbDeviceConnection, null);
    }

    @Override
    public Object exec(Object... args) {
        super.exec(args);

        // args[0] must be a Short; any other type fails the cast before anything is sent.
        return sendCommandPacket(COMMAND, (Short)args[0]);
    }

}
