/*
 * Puts the reader into scan mode, then reads rounds of one 5-byte status packet and two 512-byte
 * data packets until a status packet equals END_PACKET. Image bytes go into the caller's buffer,
 * and the listener given in args[2] hears finger on, each data step, and finger off with the
 * filled buffer. Cancelling drains the input endpoint and returns false, so onFingerOff is then
 * not called.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import com.elrevia.hardware.MicroChip.BaseCommand;

import java.util.Arrays;

final class FingerprintScanModeCommand extends BaseCommand {

    public interface ISwipeListener {
        void onFingerOn();
        void onFingerPresent(byte[] data, int length);
        void onFingerOff(byte[] data, int length);
        void onError(int error);
    }

    private static final byte[] COMMAND = new byte[]{ (byte)0x81, 0x01 };

    private ISwipeListener _swpieListener = null;

    public FingerprintScanModeCommand() {
    }

    @Override
    public Object exec(Object...args) {
        super.exec(args);

        // args[2] must be an ISwipeListener and args[3] a byte array; the array's length caps how
        // many image bytes are kept.
        _swpieListener = (ISwipeListener)args[2];
        byte[] fingerprint_buffer = (byte[])args[3];

        if ( !sendCommandPacket(COMMAND) ) {
            _swpieListener.onError(0);
            return false;
        }

        int accumulative_bytes = 0;
        int packet_num = 0;
        // Prefilled with 0xFF so any tail the device never sends stays 0xFF.
        Arrays.fill(fingerprint_buffer, (byte)0xFF);
        boolean is_finger_off = false;

        // Each round: a status packet followed by two image data packets
        final int[] TRANSFER_SIZE = new int[] { 5, 512, 512 };

        while ( !is_finger_off ) {
            if ( isCancelled() ) {
                // 把AP和STM間算TX的buffer清空
                while ( _usbDeviceConnection.bulkTransfer(_usbEndpointIn, _packet, 512, 100) != -1 );
                return false;
            }

            // A failed read (-1, such as the 500 ms timeout) leaves packet_num unchanged, so the
            // same slot size is retried; packet_num 0, 3, 6 read 5 bytes and all others 512.
            int bytes = _usbDeviceConnection.bulkTransfer(_usbEndpointIn, _packet, TRANSFER_SIZE[packet_num % 3], 500);
            if ( bytes != -1 ) {
                if ( (packet_num % 3) == 0 ) {
                    is_finger_off = Arrays.equals(Arrays.copyOf(_packet, BaseCommand.END_PACKET.length), BaseCommand.END_PACKET);
                    // Only the very first status packet fires onFingerOn, even when it is already
                    // the end packet.
                    if ( packet_num == 0 ) {
                        // Fire 「 finger on 」 
                        _swpieListener.onFingerOn();
                    }
                } else {
                    if ( accumulative_bytes < fingerprint_buffer.length ) {
                        // With a 1000-byte buffer the first data packet fills 512 bytes and the
                        // second is cut to 488; later data is dropped, but status packets are
                        // still read until the end packet.
                        bytes = Math.min(bytes, fingerprint_buffer.length - accumulative_bytes);
                        System.arraycopy(_packet, 0, fingerprint_buffer, accumulative_bytes, bytes);
                        accumulative_bytes += bytes;
                        // Fire 「 finger present 」 
                        _swpieListener.onFingerPresent(fingerprint_buffer, accumulative_bytes);
                    }
                }

                packet_num++;
            }

        }

        // 把AP和STM間算TX的buffer清空
        for ( int i = 0 ; i < 2 ; i++ ) {
            int bytes = _usbDeviceConnection.bulkTransfer(_usbEndpointIn, _packet, 512, -1);
            if ( bytes == -1 ) {
                break;
            } else if ( accumulative_bytes < fingerprint_buffer.length ) {
                bytes = Math.min(bytes, fingerprint_buffer.length - accumulative_bytes);
                System.arraycopy(_packet, 0, fingerprint_buffer, accumulative_bytes, bytes);
                accumulative_bytes += bytes;
            }
        }

        // Fire 「 finger off 」 
        _swpieListener.onFingerOff(fingerprint_buffer, accumulative_bytes);

        return true;
    }
}
