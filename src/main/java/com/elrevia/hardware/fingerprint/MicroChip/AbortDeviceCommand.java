/*
 * Sends a two-byte abort packet to a USB fingerprint device, then discards whatever data the
 * device still has queued.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.elrevia.hardware.MicroChip.BaseCommand;

final class AbortDeviceCommand extends BaseCommand {
    private static final byte[] COMMAND = new byte[]{(byte)131, 4};

    public AbortDeviceCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        super(usbDevice, usbDeviceConnection, null);
    }

    @Override
    public Object exec(Object... args) {
        super.exec(args);
        Boolean result;
        // A failed send returns false without draining. Otherwise the method keeps reading
        // 512-byte bulk transfers with a 100 ms timeout into _packet until one returns -1, then
        // returns true.
        if( !sendCommandPacket(COMMAND)) {
            result = false;
        } else {
            // drain any pending data from the device
            while(_usbDeviceConnection.bulkTransfer(_usbEndpointIn, _packet, 512, 100) != -1) {
                ;
            }

            result = true;
        }

        return result;
    }
}
