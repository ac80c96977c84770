/*
 * Sends the update command with the firmware length, then writes the image to the output endpoint
 * in 64-byte chunks, reporting through the event listener. Event id 0 with false means failure, id
 * 1 carries a percent, and id 2 with true marks success.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.elrevia.hardware.MicroChip.BaseCommand;
import com.elrevia.software.patterns.ICommand;

final class UpdateFirmwareCommand extends BaseCommand {
    private static final byte[] COMMAND = new byte[]{ (byte)0x80, 0x03 };

    public UpdateFirmwareCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, ICommand.IEventListener eventListener) {

        super(usbDevice, usbDeviceConnection, eventListener);
    }

    @Override
    public Object exec(Object...args) {
        super.exec(args);

        byte[] newFirmware = (byte[])args[0];

        // The total length travels with the command; if this send fails, no firmware bytes are
        // written.
        if ( !sendCommandPacket(COMMAND, newFirmware.length) ) {
            // Fire 「 finis update firmware 」 failed
            _eventListener.onEvent(0, false);
            return false;
        }

        int transferSize = 64;
        int totalWritenSize = 0;
        while ( totalWritenSize < newFirmware.length ) {

            System.arraycopy(newFirmware, totalWritenSize, _packet, 0, transferSize);

            int writen_bytes = _usbDeviceConnection.bulkTransfer(_usbEndpointOut, _packet, transferSize, -1);

            if ( writen_bytes < 0 ) {
                // Fire 「 finis update firmware 」 failed
                _eventListener.onEvent(0, false);
                return false;
            }

            // The offset moves by the bytes actually written, so a short write resends the rest on
            // the next pass.
            totalWritenSize += writen_bytes;
            if ( newFirmware.length - totalWritenSize < 64 ) {
                // With a 150-byte image, chunks are 64, 64, then 22, since 150 - 128 = 22 is under
                // 64.
                transferSize = newFirmware.length - totalWritenSize;
            }

            // Fire 「 on progress 」 
            int process = (int)(((float)totalWritenSize / (float)newFirmware.length) * 100);
            _eventListener.onEvent(1, process);

        }

        // Fire 「 finis update firmware 」 succeed
        _eventListener.onEvent(2, true);

        return true;
    }
}
