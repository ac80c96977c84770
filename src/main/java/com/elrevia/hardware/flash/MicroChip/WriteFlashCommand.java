/*
 * Performs a flash write over USB bulk transfers. exec(offset, buffer, length) pads the data to a
 * multiple of 64 bytes and sends a command packet holding the offset and padded size. It then
 * waits 100 ms and streams the padded bytes in chunks of up to 64 through the inherited packet
 * buffer and OUT endpoint. It returns the requested length when every byte is sent, and -1 when
 * the command packet or any transfer fails.
 */
package com.elrevia.hardware.flash.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.elrevia.hardware.MicroChip.BaseCommand;

public final class WriteFlashCommand extends BaseCommand {
    public static final byte[] COMMAND = new byte[]{(byte) 0x80, 0x02};

    public WriteFlashCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        super(usbDevice, usbDeviceConnection, null);
    }

    @Override
    public Object exec(Object... args) {
        super.exec(args);
        int sector_offset = (Integer) args[0];
        byte[] buffer = (byte[]) args[1];
        int requiredSize = (Integer) args[2];
        int transferredBytes = 0;

        int sizeToAlign64 = 0;
        // For example, 100 bytes gives 100 % 64 = 36, a pad of 28, and a total of 128 bytes in 2
        // fragments. An input of 128 bytes needs no pad.
        if(requiredSize % 64 > 0) {
            //pad the data up to a multiple of 64 bytes
            sizeToAlign64 = 64 - requiredSize % 64;
        }

        // The padding bytes stay zero, because only requiredSize bytes are copied in.
        byte[] raw_data = new byte[requiredSize + sizeToAlign64];
        System.arraycopy(buffer, 0, raw_data, 0, requiredSize);


        if (sendCommandPacket(COMMAND, sector_offset, requiredSize+sizeToAlign64)) {
            try {
                //set delay of waiting cmd exec
                Thread.sleep(100L);
            } catch (Exception e) {
                Log.i("flashdev", e.getMessage(), e);
            }

            int startIdx = 0;

            int fragments = (requiredSize+sizeToAlign64) / 64;
            Log.i("[FQ][DEBUG][LIB]", "WriteFlashCommand:: raw_data.length=" + raw_data.length + ", fragments=" + fragments);

            while(transferredBytes < raw_data.length) {
                int chunk = Math.min(64, raw_data.length - startIdx);
                System.arraycopy(raw_data, startIdx, _packet, 0, chunk);
                int tAmount = _usbDeviceConnection.bulkTransfer(_usbEndpointOut, _packet, chunk, -1);

                // A transfer of zero or a negative count ends the write at once with -1. Fragments
                // already sent stay on the device.
                if(tAmount <= 0) {
                    return -1;
                }
                else if(tAmount!=chunk) {
                    Log.i("[FQ][DEBUG][LIB]", "[ERROR]WriteFlashCommand:: writtenBytes=" + tAmount);
                }

                transferredBytes += tAmount;
                // startIdx follows the bytes actually sent, so after a short transfer the next
                // fragment starts where that one stopped. Sending continues until all bytes are sent.
                startIdx = transferredBytes;
            }

            // Reports the unpadded length, so callers comparing it with their read count see the
            // size they asked for.
            return requiredSize;
        }

        return -1;

    }
}
