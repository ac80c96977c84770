/*
 * Sends the firmware version request and returns the first two bytes of the reply, or null if
 * sending or reading fails.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.elrevia.hardware.MicroChip.BaseCommand;

import java.util.Arrays;

final class GetFirmwareVersionCommand extends BaseCommand {

    private static final byte[] COMMAND = new byte[]{ (byte)0x81, 0x04 };

    public GetFirmwareVersionCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        super(usbDevice, usbDeviceConnection, null);
    }

    @Override
    public Object exec(Object... args) {
        super.exec(args);

        if ( !sendCommandPacket(COMMAND) ) {
            return null;
        }

        int bytes = _usbDeviceConnection.bulkTransfer(_usbEndpointIn, _packet, 64, -1);
        if ( bytes < 0 ) {
            return null;
        }

        // Only two bytes are copied no matter how many the read returned, so the result is always
        // two bytes long on success.
        return Arrays.copyOf(_packet, 2);
    }

}
