/*
 * Reads a block of device flash over USB: it sends a read command with the start address and
 * padded length, gathers fixed 64-byte bulk packets into a temporary buffer, then copies only the
 * requested bytes to the caller's array.
 */
package com.elrevia.hardware.flash.MicroChip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.elrevia.hardware.MicroChip.BaseCommand;

// Reads flash in 64-byte packets; the requested size is padded up to a multiple of 64.
public final class ReadFlashCommand extends BaseCommand{
	public final static byte[] COMMAND = {(byte) 0x81, 0x02};
	public ReadFlashCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
		super(usbDevice, usbDeviceConnection,null);
	}
	@Override
	public Object exec(Object... arg) {
		super.exec(arg);
		// Arguments are the start address, the destination array and the byte count, in that
		// order.
		int startAddress = (Integer)arg[0];
		byte bytes[] = (byte[])arg[1];
		int FLASH_MEMORY_PAGE_SIZE = (Integer)arg[2];
		int originalFlashMemoryPageSize = FLASH_MEMORY_PAGE_SIZE;
		if(FLASH_MEMORY_PAGE_SIZE % 64 > 0)
		{
			// For example, 100 bytes gives 100 % 64 = 36, so 28 is added to reach 128, which is
			// two packets.
			FLASH_MEMORY_PAGE_SIZE += 64- (FLASH_MEMORY_PAGE_SIZE % 64);
		}
		if(sendCommandPacket(COMMAND, startAddress, FLASH_MEMORY_PAGE_SIZE))
		{
			int totalOffset = 0;
			byte []tmpBuffer = new byte[FLASH_MEMORY_PAGE_SIZE];
			byte []incomingDataPacket = new byte[64];
			// Padding makes this division exact.
			int times = FLASH_MEMORY_PAGE_SIZE / 64;
			for(int i = 0; i < times; i++)
			{
				int outgoingBytes = _usbDeviceConnection.bulkTransfer(_usbEndpointIn, incomingDataPacket, 64, -1);
				if(outgoingBytes < 0)
				{
					return -1;
				}
				else if(outgoingBytes != 64)
				{
					Log.i("[FQ][DEBUG][LIB]","[ERROR]ReadFlashCommand:: writtenBytes=" + outgoingBytes);
					return -1;
				}
				// A short packet aborts the read above, so each copy is a full packet.
				System.arraycopy(incomingDataPacket, 0, tmpBuffer, totalOffset, outgoingBytes);
				totalOffset += outgoingBytes;
			}
			// Only the unpadded count is copied, so the padding bytes are dropped; bytes must hold
			// at least that many.
			System.arraycopy(tmpBuffer, 0, bytes, 0, originalFlashMemoryPageSize);
			return originalFlashMemoryPageSize;
		}
		return -1;
		
	}

}
