/*
 * Drives a SPI flash chip through a USB controller that takes MPSSE-style byte commands.
 * MX25L_Open finds the single attached device, configures and synchronizes it, then sends a setup
 * packet, and MX25L_Close releases it. Each flash operation wraps its command bytes between
 * SPI_CSEnable(true) and SPI_CSEnable(false). Erase and program operations first send a write
 * enable frame, then poll the status register until the busy bit clears. All fields are static, so
 * every instance shares one controller and one Context, and the packet arrays are edited in place
 * on each call. MX25L_Open must succeed before any SPI method is called, since they all write
 * through _usbController.
 */
package com.elrevia.hardware.flash.FPC1080;

import android.content.Context;
import android.util.Log;

import com.bralaro.usb.FingerQUSBManager;
import com.bralaro.usb.USB_Controller;
import com.elrevia.software.concurrent.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class MX25LSPIFlash {
	private final static String 		LOG_TAG = "flashdev";
	private static Context 				mContext;
	private static FingerQUSBManager 	_bralaRoUsbManager = null;
	private static USB_Controller 		_usbController = null;
	private static int 					Base = 0;

	/**
	 * Sent once by MX25L_Open right after synchronization; if this write fails, open reports
	 * false.
	 */
	private static byte[] 	_openDevicePacket = { (byte)0x97, (byte)0x85, (byte)0x8A, (byte)0x8D, (byte)0x86, 0x01, 0x00, (byte)0x80, 0x08, 0x0B, (byte)0x82, 0x20, 0x20 };
	/**
	 * The header is 0x11 with length field 3, which announces four output bytes: a command byte,
	 * then a 24-bit address that SPI_GetBytes writes into bytes 4 to 6 on each call.
	 */
	static  byte[] 	_sequentialReadPacket = { (byte)0x11, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00 };
	static  byte[] 	_fastReadPacket = { (byte)0x11, 0x03, 0x00, 0x0B, 0x00, 0x00, 0x00 };
	/**
	 * Its trailing length field of 0 requests one input byte, following the same count-minus-one
	 * rule that SPI_GetBytes uses.
	 */
	static byte[] 	_readCommandPacket = { 0x20, 0x00, 0x00 };
	/**
	 * SPI_CSEnable rewrites index 1 to 8 or -8 before every send.
	 */
	static byte[] 	CSPacket = { (byte)0x80, 0x00, 0x13 };

	public MX25LSPIFlash(Context content) {
		// Assigns a static field, so constructing another instance replaces the Context for all
		// instances.
		mContext = content;
	}

	public boolean MX25L_Open() {
		try {
			// Only a device count of exactly one yields index 0; otherwise this returns false
			// before anything is opened.
			int devIndex = Ftdi_GetFirstValidDevice();
			if ((devIndex < 0) || (Ftdi_Open(devIndex) == false))
				return false;

			if (this._usbController.write(_openDevicePacket, _openDevicePacket.length) < 0)
				return false;

			return true;
		} catch (Exception e) {
			Log.i(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
	
	public boolean MX25L_Close() {
		boolean Close = false; 
		try {
			Close = Ftdi_Close();
		} catch (Exception e) {
			Log.i(LOG_TAG, e.getMessage(), e);
		}
		return Close;
	}
	
	public boolean SPI_SectorErase(int Address) throws Exception {
		boolean SectorErase = false;
		SPI_WriteEnable(true);

		if (SPI_CSEnable(true)) {
			// The address goes out most significant byte first, one packet per byte: 0x012345
			// becomes 0x01, 0x23, 0x45, and the byte casts drop any bits above 23.
			SPI_SendByte((byte) 0x20, (byte) (Address >> 16),
					(byte) (Address >> 8), (byte) (Address));
			if (SPI_CSEnable(false)) {
				// Blocks until the status busy bit clears, so true means the erase has finished.
				SectorErase = SPI_WaitFlashComplete();
			}
		}
		return SectorErase;
	}
	
	public boolean SPI_BlockErase(int Address) throws Exception {
		boolean BlockErase = false;
		SPI_WriteEnable(true);
		if (SPI_CSEnable(true)) {
			SPI_SendByte((byte) 0x52, (byte) (Address >> 16),
					(byte) (Address >> 8), (byte) (Address));
			if (SPI_CSEnable(false)) {
				BlockErase = SPI_WaitFlashComplete();
			}
		}
		return BlockErase;
	}
	
	/**
	 * Programs length bytes from data at Address in chunks of 256, each in its own CS frame after
	 * a write enable. Returns 1 on success, or a negative code for the failed step: -4, -199, -214
	 * or -317 for full chunks, -15 to -18 for the tail, -19 for the final wait. Example: length
	 * 600 at 0x1000 writes 256 bytes at 0x1000, 256 at 0x1100, then 88 at 0x1200. A zero length
	 * sends nothing and returns 1.
	 */
	public int SPI_SendBytes(int Address, byte[] data, int length)
			throws Exception {
		int TransferByte = 256;
		int TransCount;
		int RemainByte;
		int i = 0;
		ByteArrayOutputStream setup_message = new ByteArrayOutputStream();
		Future<Boolean> f = null;
		TransCount = length / TransferByte;
		for (int n = 0; n < TransCount; n++) {
			// Write command, length (low, high), page program opcode, 24-bit address, payload
			setup_message.reset();
			setup_message.write(0x11);
			// The length field is payload plus four bytes, minus one: 256 gives 259, written as
			// low byte 0x03 then high byte 0x01, because ByteArrayOutputStream.write keeps only
			// the low eight bits.
			setup_message.write(TransferByte + 4 - 1);
			setup_message.write((TransferByte + 4 - 1) >> 8);
			setup_message.write(0x02);
			setup_message.write(((TransferByte * n) + Address) >> 16);
			setup_message.write(((TransferByte * n) + Address) >> 8);
			setup_message.write(((TransferByte * n) + Address));
			setup_message.write(data, TransferByte * n, TransferByte);
			byte[] t = setup_message.toByteArray();

			// Waits for the previous chunk's completion poll before the controller is used again,
			// because that poll runs on the pool through the same controller. An exception from
			// the wait is only logged, and the loop continues.
			if (f != null) {
				try {
					if (!f.get().booleanValue()) {
						return -4;
					}
				} catch (Exception e) {
					Log.i(LOG_TAG, e.getMessage(), e);
				}
			}

			SPI_WriteEnable(true);
			if (!SPI_CSEnable(true)) {
				i = -199;
				return i;
			}
			if (this._usbController.write(t, t.length) < 0) {
				i = -214;
				return i;
			}
			if (!SPI_CSEnable(false)) {
				i = -317;
				return i;
			}

			// The busy poll runs asynchronously, so building the next chunk overlaps it; the poll
			// is joined at the top of the next pass or after the loop.
			f = ThreadPool._pool.submit(new Callable<Boolean>() {
				public Boolean call() {
					return SPI_WaitFlashComplete();
				}
			});
		}
		RemainByte = length - (TransCount * TransferByte);
		if (RemainByte > 0) {
			setup_message.reset();
			setup_message.write(0x11);
			setup_message.write(RemainByte + 4 - 1);
			setup_message.write((RemainByte + 4 - 1) >> 8);
			setup_message.write(0x02);
			setup_message.write(((TransferByte * TransCount) + Address) >> 16);
			setup_message.write(((TransferByte * TransCount) + Address) >> 8);
			setup_message.write(((TransferByte * TransCount) + Address));
			setup_message.write(data, TransferByte * TransCount, RemainByte);
			byte[] t = setup_message.toByteArray();

			if (f != null) {
				try {
					if (!f.get().booleanValue()) {
						return -15;
					}
				} catch (Exception e) {
					Log.i(LOG_TAG, e.getMessage(), e);
				}
			}

			SPI_WriteEnable(true);
			if (!SPI_CSEnable(true)) {
				return -16;
			}
			if (this._usbController.write(t, t.length) < 0) {
				return -17;
			}
			if (!SPI_CSEnable(false)) {
				return -18;
			}

			f = ThreadPool._pool.submit(new Callable<Boolean>() {
				public Boolean call() {
					return SPI_WaitFlashComplete();
				}
			});
		}

		// Joins the last poll, so success is reported only after the chip has finished
		// programming.
		if (f != null) {
			try {
				if (!f.get().booleanValue())
					return -19;
			} catch (Exception e) {
				Log.i(LOG_TAG, e.getMessage(), e);
			}
		}
		i = 1;

		return i;
	}
	
	/**
	 * Reads data.length bytes starting at Address into data. Returns 1 only if every step,
	 * including the CS release, succeeds; otherwise it returns -1.
	 */
	public int SPI_GetBytes(int Address, byte[] data,boolean fastRead) throws Exception {
		int Status = -1;

		SPI_WriteEnable(true);
		if (SPI_CSEnable(true)) {
			byte[] getbyte = fastRead ? _fastReadPacket : _sequentialReadPacket;

			getbyte[4] = (byte) (Address >> 16);
			getbyte[5] = (byte) (Address >> 8);
			getbyte[6] = (byte) Address;

			if (this._usbController.write(getbyte, getbyte.length) < 0)
			{
				return -1;
			}
			// The input length is sent as count minus one, low byte first: 4096 bytes give 0xFF,
			// then 0x0F.
			byte[] t = { 32, (byte) (data.length - 1),
					(byte) ((data.length - 1) >> 8) };

			if (this._usbController.write(t, t.length) < 0)
				return -1;
			if (this._usbController.read(data, data.length) < 0)
				return -1;
			if (SPI_CSEnable(false)) {
				Status = 1;
			}
		}

		return Status;
	}
	
	/**
	 * Works like the other overload, but fills only the first bytes entries of data.
	 */
	public int SPI_GetBytes(int Address, byte[] data, int bytes,boolean fastRead)throws Exception {
		int Status = -1;

		SPI_WriteEnable(true);
		if (SPI_CSEnable(true)) {
			byte[] getbyte = fastRead ? _fastReadPacket : _sequentialReadPacket;

			getbyte[4] = (byte) (Address >> 16);
			getbyte[5] = (byte) (Address >> 8);
			getbyte[6] = (byte) Address;

			if (this._usbController.write(getbyte, getbyte.length) < 0)
			{
				return -1;
			}
			byte[] t = { 32, (byte) (bytes - 1), (byte) ((bytes - 1) >> 8) };

			if (this._usbController.write(t, t.length) < 0)
				return -1;
			if (this._usbController.read(data, bytes) < 0)
				return -1;
			if (SPI_CSEnable(false)) {
				Status = 1;
			}
		}

		return Status;
	}
	
	/**
	 * Sends the chip erase command with no address, then waits for completion in the same way as
	 * the sector and block erases.
	 */
	public boolean SPI_Chip_Erase() throws Exception {
		boolean ChipErase = false;
		SPI_WriteEnable(true);
		if (SPI_CSEnable(true)) {
			SPI_SendByte((byte) 0x60);
			if (SPI_CSEnable(false)) {
				ChipErase = SPI_WaitFlashComplete();
			}
		}
		return ChipErase;
	}
	
	/**
	 * Sends each byte in its own packet 0x11, 0, 0, b, where the zero length field means one byte.
	 * It stops at the first failed write and returns nothing, so callers see the failure only in a
	 * later step.
	 */
	private void SPI_SendByte(byte... bytes) throws Exception {
		byte[] data = { 17, 0, 0, 0 };

		for (byte b : bytes) {
			data[3] = b;
			if (this._usbController.write(data, data.length) < 0) {
				break;
			}
		}
	}
	
	/**
	 * Polls the status every millisecond for as long as bit 0 is set: 0x03 keeps waiting, 0x02
	 * returns true. A status of -1 ends the wait with false, and a real status byte of 0xFF also
	 * reads as -1.
	 */
	private boolean SPI_WaitFlashComplete() {
		int Status = -1;
		try {
			while (true) {
				Status = SPI_GetStatus();
				if (Status == -1) {
					return false;
				}
				// Busy while the write-in-progress bit is set
				if ((Status & 0x1) != 1)
					break;
				Thread.sleep(1L);
			}

			return true;
		} catch (Exception e) {
			Log.i(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Returns -1 when either the CS assert or the CS release fails.
	 */
	private byte SPI_GetStatus() throws Exception {
		byte status = -1;

		if (SPI_CSEnable(true)) {
			SPI_SendByte(new byte[] { (byte) 0x05 });
			Byte data = SPI_GetByte();
			if (SPI_CSEnable(false))
				status = data.byteValue();
		}
		return status;
	}
	
	/**
	 * A failed request or read yields -1, the same value as a received byte 0xFF.
	 */
	private byte SPI_GetByte() throws Exception {

		byte[] buffer = new byte[1];

		if ((this._usbController.write(_readCommandPacket, _readCommandPacket.length) < 0)
				|| (this._usbController.read(buffer,buffer.length) < 0))
			return -1;
		return buffer[0];
	}

	/***
	 * Chip_Select
	 * 
	 * @param Enable
	 * @return boolean
	 */
	private boolean SPI_CSEnable(boolean Enable) {
		boolean CS_Status = true;

		if (Enable)
			CSPacket[1] = 8;
		else {
			CSPacket[1] = -8;
		}
		try {
			Log.i(LOG_TAG, "_usbController = " +  this._usbController);
			Log.i(LOG_TAG, "CSPacket = " +  CSPacket);
			// A write count of zero also counts as failure. Any exception, including the one from
			// a null controller before open, is logged and reported as false.
			if (this._usbController.write(CSPacket, CSPacket.length) <= 0) {
				CS_Status = false;
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, e.getMessage(), e);
			CS_Status = false;
		}

		return CS_Status;
	}
	
	/**
	 * Enable chooses between two command bytes. Returns true only if both CS edges succeed.
	 */
	private boolean SPI_WriteEnable(boolean Enable) throws Exception {
		boolean WriteEnable = false;
		if (SPI_CSEnable(true)) {
			if (Enable) {
				SPI_SendByte(new byte[] { (byte) 0x06 });
			} else {
				SPI_SendByte(new byte[] { (byte) 0x04 });
			}
			if (SPI_CSEnable(false)) {
				WriteEnable = true;
			}
		}

		return WriteEnable;
	}
	
	
	private boolean Ftdi_Open(int index) {
		// Makes up to ten attempts. Only a failed synchronization leads to a retry; an open
		// failure or an exception returns false at once. After the tenth failed sync the
		// controller is closed, and the loop ends with false.
		for (int i = 0; i < 10; i++) {
			try {
				if ((_usbController != null) && (_usbController.isOpen())) {
					_usbController.close();
				}

				this._usbController = _bralaRoUsbManager.openByIndex(mContext, index);

				if ((this._usbController != null) && (this._usbController.isOpen())) {
					this._usbController.resetDevice();
					this._usbController.setChars((byte) 0, (byte) 0, (byte) 0,	(byte) 0);/* Event and Error Chars OFF */
					this._usbController.setLatencyTimer((byte) 2);
					this._usbController.setBitMode((byte) 0, (byte) 2);
					this._usbController.purge((byte) 3);
					
					Thread.sleep(50L);

					// The device must echo back both probe bytes, 0xAA and 0xAB, for the attempt
					// to count.
					if ((!Ftdi_synchronizeMPSSE((byte) -86))
							|| (!Ftdi_synchronizeMPSSE((byte) -85))) {
						if (i == 9) {
							Ftdi_Close();
						}
						continue;
					}
				} else {
					
					return false;
				}
			} catch (Exception e) {

				Log.i(LOG_TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Nulls the shared controller, so later SPI calls fail at their first CS step. Returns false
	 * when nothing is open.
	 */
	public static boolean Ftdi_Close() throws Exception {
		if ((_usbController != null) && (_usbController.isOpen())) {
			_usbController.close();
			_usbController = null;
			return true;
		}
		
		return false;
	}

	
	@SuppressWarnings("unused")
	private static USB_Controller getDeviceHandle() {
		return _usbController;
	}
	@SuppressWarnings("unused")
	private static void Ftdi_purgeDevice() throws Exception {
		_usbController.purge((byte) 3);
	}
	
	// Sends an invalid command and expects the MPSSE "bad command" echo (0xFA, cmd)
	private static boolean Ftdi_synchronizeMPSSE(byte data) {
		try {
			byte[] badCommand = { data };
			_usbController.write(badCommand);

			// Waits up to 500 ms for input, spinning without a sleep while the queue is empty; a
			// negative queue status fails at once.
			long time = System.currentTimeMillis();
			do{
				
				int isAvailable  = _usbController.getQueueStatus();
				if (isAvailable <= -1 || System.currentTimeMillis() - time >= 500L){
					return false;
				}
				if (isAvailable == 0)
				{
					continue;
				}

				byte[] bytesRead = new byte[isAvailable];

				// Only this first batch is scanned: a reply of 0xFA, 0xAA matches probe 0xAA, and
				// if no such pair is present the probe fails without reading further.
				int nBytesRead = _usbController.read(bytesRead,
						bytesRead.length);
				for (int i = 0; i < nBytesRead - 1; ++i) {
					if ((bytesRead[i] == -6)
							&& (bytesRead[(i + 1)] == data)) {
						return true;
					}
				}
				break;
			}while(true);
			return false;
			
		} catch (Exception e) {
			Log.i(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Gets the manager, lists attached devices and returns index 0 only when exactly one device is
	 * present. On a manager error, or with zero or several devices, it returns -1.
	 */
	private int Ftdi_GetFirstValidDevice() throws Exception {
		int FTDevCount;
		int first_valid_device = -1;
		try {
			_bralaRoUsbManager = FingerQUSBManager.getInstance(mContext);
		} catch (FingerQUSBManager.USBException ex) {
			Log.i(LOG_TAG, ex.getMessage(), ex);
			return first_valid_device;
		}
		FTDevCount = _bralaRoUsbManager.createDeviceInfoList(mContext);
		FingerQUSBManager.BralaRoDeviceInfoListNode[] deviceList = new FingerQUSBManager.BralaRoDeviceInfoListNode[FTDevCount];
		_bralaRoUsbManager.getDeviceInfoList(FTDevCount, deviceList);
		String des = "";
		des = des + "Coutnt = " + Integer.toHexString(FTDevCount) + " ";
		if (FTDevCount == 1)
			first_valid_device = 0;
		else {
			for (int i = 0; i < FTDevCount; ++i) {
				des = des + deviceList[i].description;
			}
		}

		return first_valid_device;
	}
	
}
