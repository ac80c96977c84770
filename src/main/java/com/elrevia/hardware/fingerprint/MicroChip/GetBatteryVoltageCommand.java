/*
 * Asks the device for a battery reading and scales the first reply byte, returning -1 when the
 * command or the read fails.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.elrevia.hardware.MicroChip.BaseCommand;

final class GetBatteryVoltageCommand extends BaseCommand {

    private static final byte[] COMMAND = new byte[]{ (byte)0x81, 0x03 };

    public GetBatteryVoltageCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection)
    {
        super(usbDevice, usbDeviceConnection, null);
    }

    @Override
    public Object exec(Object... args)
    {
        super.exec(args);

        if ( !sendCommandPacket(COMMAND) ) {
            return -1;
        }

        int bytes = _usbDeviceConnection.bulkTransfer(_usbEndpointIn, _packet, 64, -1);
        if ( bytes < 0 ) {
            return -1;
        }

        // The first byte plus one, narrowed back to a byte, times 20: a reply byte of 9 gives 10 *
        // 20 = 200.
        return ((byte)(_packet[0] + 1)) * 20;
    }

}
