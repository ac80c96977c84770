/*
 * Wraps one interface of an Android USB device. The constructor opens the device briefly to read
 * descriptor data into a device-info node and then closes it; openDevice later reopens it, claims
 * the interface, finds the bulk endpoints and starts the bulk-in and request-processing workers
 * around one shared ProcessInCtrl. Reads are served from that controller's buffers, writes go
 * straight out as UsbRequests on the bulk-out endpoint, and settings travel as vendor control
 * transfers addressed to the interface. close tears all of this down and also serves as the
 * cleanup path when opening fails.
 */
package com.bralaro.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import junit.framework.Assert;

/**
 * BralaRo USB Controller <br>
 * Process USB communication
 */
public class USB_Controller {

	/** Life Status of this USB device */
	private boolean mIsOpen;
	private Context mContext;
	private BulkInWorker mBulkInThread;
	private ProcessRequestWorker mProcessRequestThread;
	private UsbDevice mUsbDevice;
	private UsbDeviceConnection mUsbConnection;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mBulkOutEndpoint;
	private UsbEndpoint mBulkInEndpoint;
	private ProcessInCtrl mProcessInCtrl;
	private FingerQUSBManager.DriverParameters mDriverParams;
	/**
	 * Max packet size of the bulk-in endpoint, set by findDeviceEndpoints; it stays 0 until a
	 * device is opened.
	 */
	private int mMaxPacketSize;
	/** all parameters of a device are saved in this struction */
	FingerQUSBManager.BralaRoDeviceInfoListNode mDeviceInfoNode;
	/**
	 * One more than the interface id; it is the wIndex of the interface-addressed vendor control
	 * transfers and the low bits of the location value.
	 */
	private int mInterfaceID;
	/**
	 * Last value accepted by setLatencyTimer; getLatencyTimer asks the device instead of reading
	 * this field.
	 */
	private byte mLatencyTimer;

	public USB_Controller(Context parentContext, UsbManager usbManager,
			UsbDevice dev, UsbInterface itf) {
		mContext = parentContext;
		mDriverParams = new FingerQUSBManager.DriverParameters();

		try {
			mUsbDevice = dev;
			mUsbInterface = itf;
			mBulkOutEndpoint = null;
			mBulkInEndpoint = null;
			mMaxPacketSize = 0;
			mDeviceInfoNode = new FingerQUSBManager.BralaRoDeviceInfoListNode();

			// This connection is only used to read descriptors and is closed again before the
			// constructor returns, so mIsOpen stays false.
			setConnection(usbManager.openDevice(mUsbDevice));
			if (null == getConnection())
				throw new FingerQUSBManager.USBException("Failed to open the device!");
			// Claimed without forcing, unlike openDevice, so a kernel driver bound to the
			// interface stays attached.
			getConnection().claimInterface(mUsbInterface, false);

			byte[] rawDescriptors = getConnection().getRawDescriptors();

			// Example: device id 1002 and interface id 0 give mInterfaceID 1 and location 1002 <<
			// 4 | 1 = 16033; only the low four bits of the interface number fit.
			mInterfaceID = mUsbInterface.getId() + 0x01;
			mDeviceInfoNode.location = (mUsbDevice.getDeviceId() << 4)
					| (mInterfaceID & 0x0F);

			// bcdDevice
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Offsets 12 and 13 of the standard device descriptor hold bcdDevice in little-endian
			// order, so the bytes 0x00, 0x09 read as 0x0900.
			bb.put(rawDescriptors[12]);
			bb.put(rawDescriptors[13]);
			mDeviceInfoNode.bcdDevice = bb.getShort(0);

			// Offset 16 is the serial-number string index; offset 15, used below, is the product
			// string index.
			mDeviceInfoNode.iSerialNumber = rawDescriptors[16];
			mDeviceInfoNode.serialNumber = getConnection().getSerial();

			mDeviceInfoNode.breakOnParam = 8;

			// Get Product description string
			final byte[] buf = new byte[255];
			// Standard GET_DESCRIPTOR request (device-to-host, request 6) for a string descriptor
			// (type 3) at the product string index, with wIndex 0 and room for up to 255 bytes.
			getConnection().controlTransfer(
					-128,
					6,
					(0x03 << 8) | rawDescriptors[15], 0,
					buf, 0xFF, 0);
			mDeviceInfoNode.description = stringFromUtf16le(buf);

			if (isBralaRoChip())
				mDeviceInfoNode.type = 8;

			getConnection().releaseInterface(mUsbInterface);
			getConnection().close();
			setConnection(null);
			mIsOpen = false;
		} catch (Exception e) {
			close();
			Log.i("usbdriver", e.getMessage(), e);
		}
	}

	private final boolean isBralaRoChip() {
		// Matches any bcdDevice whose high byte is 0x09, for example 0x0900 or 0x0910; such
		// devices get type 8, which setBitMode checks.
		return ((mDeviceInfoNode.bcdDevice & 0xff00) == 0x0900);
	}

	// Convert UTF-16LE to String
	private final String stringFromUtf16le(byte[] buf)
			throws UnsupportedEncodingException {
		// buf[0] is the descriptor's bLength, and the two header bytes are skipped. For example, a
		// bLength of 10 yields 8 bytes, which is four UTF-16 characters.
		return new String(buf, 2, buf[0] - 2, "UTF-16LE");
	}

	/**
	 * @return the mUsbConnection
	 */
	UsbDeviceConnection getConnection() {
		return mUsbConnection;
	}

	void setConnection(UsbDeviceConnection usbConnection) {
		this.mUsbConnection = usbConnection;
	}

	synchronized void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Set driver parameters
	 */
	protected void setDriverParameters(FingerQUSBManager.DriverParameters params) {
		// Values are copied field by field into this controller's own DriverParameters, so later
		// changes to the caller's object are not seen here.
		mDriverParams
				.setMaxBufferSize(params.getMaxBufferSize());
		mDriverParams
				.setMaxTransferSize(params.getMaxTransferSize());
		mDriverParams
				.setBufferNumber(params.getBufferNumber());
		mDriverParams.setReadTimeout(params.getReadTimeout());
	}

	/**
	 * Get driver parameters
	 */
	FingerQUSBManager.DriverParameters getDriverParameters() {
		return mDriverParams;
	}

	/**
	 * Open device
	 */
	synchronized boolean openDevice(UsbManager usbManager) {
		// initialize
		boolean ret = false;

		// Returns false when the device is already open, so a second call leaves the running
		// workers alone.
		if (true == isOpen())
			return ret;
		if (null == usbManager) {
			// Assert.fail throws AssertionFailedError, so these branches surface as an error
			// rather than a false return. Where a connection is already held, close() runs before
			// the throw.
			Assert.fail("usbManager cannot be null");
			return ret;
		}
		if (null != getConnection()) {
			Assert.fail("UsbConnection should be null here");
			return ret;
		}
		setConnection(usbManager.openDevice(mUsbDevice));
		if (null == getConnection()) {
			Assert.fail("UsbConnection cannot be null");
			return ret;
		}
		// A forced claim detaches any kernel driver from the interface.
		if (!getConnection().claimInterface(mUsbInterface, true)) {
			close();
			Assert.fail("ClaimInteface should not return false");
			return ret;
		}
		if (!findDeviceEndpoints()) {
			close();
			Assert.fail("cannot find endpoints");
			return ret;
		}

		// Both workers share one ProcessInCtrl, and only the bulk-in worker is handed the
		// connection and the bulk-in endpoint.
		mProcessInCtrl = new ProcessInCtrl(this);
		mBulkInThread = new BulkInWorker(this, mProcessInCtrl,
				getConnection(), mBulkInEndpoint);
		mProcessRequestThread = new ProcessRequestWorker(mProcessInCtrl);

		purgeRxTx(true, true);

		mBulkInThread.start();
		mProcessRequestThread.start();
		mIsOpen = true;
		ret = true;

		return ret;
	}

	/**
	 * Check if device is open
	 */
	public synchronized boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Close device
	 */
	public synchronized void close() {
		// The workers are stopped before the connection and the ProcessInCtrl they use are
		// released. Each step checks for null, so close can run repeatedly or after a partial
		// open.
		if (null != mProcessRequestThread) {
			mProcessRequestThread.stop();
			mProcessRequestThread = null;
		}
		if (null != mBulkInThread) {
			mBulkInThread.stop();
			mBulkInThread = null;
		}
		if (null != mUsbConnection) {
			mUsbConnection.releaseInterface(mUsbInterface);
			mUsbConnection.close();
			mUsbConnection = null;
		}
		if (null != mProcessInCtrl) {
			mProcessInCtrl.close();
			mProcessInCtrl = null;
		}

		mIsOpen = false;
	}

	/**
	 * Get USB device
	 */
	protected UsbDevice getUsbDevice() {
		return mUsbDevice;
	}

	public FingerQUSBManager.BralaRoDeviceInfoListNode getDeviceInfo() {
		return mDeviceInfoNode;
	}

	public int read(byte[] readBuffer, int bytesToRead, long wait_ms) {
		int ret;
		// The negative codes mean: -1 not open, -2 a non-positive length, -3 no buffer controller.
		// Otherwise ProcessInCtrl's result is returned.
		if (!isOpen())
			ret = -1;
		else if (bytesToRead <= 0)
			ret = -2;
		else if (null == mProcessInCtrl)
			ret = -3;
		else
			// Read data from buffer
			ret = mProcessInCtrl.readBulkInData(readBuffer, bytesToRead, wait_ms);
		return ret;
	}
	
	public int read(byte[] readBuffer, int bytesToRead) {
		return read(readBuffer, bytesToRead, mDriverParams.getReadTimeout());
	}
	
	public int read(byte[] readBuffer) {
		int bytesToRead = readBuffer.length;
		return read(readBuffer, bytesToRead, mDriverParams.getReadTimeout());
	}

	public int write(byte[] writeBuffer, int bytesToWrite) {
		return write(writeBuffer, bytesToWrite, true);
	}

	public int write(byte[] writeBuffer, int bytesToWrite, boolean isReliable) {
		if (!isOpen())
			bytesToWrite = 0;
		else if (bytesToWrite <= 0)
			bytesToWrite = 0;
		else {
			// A fresh UsbRequest is created for each call on the bulk-out endpoint, and
			// bytesToWrite bytes are queued from the start of writeBuffer.
			UsbRequest request = new UsbRequest();
			if (!request.initialize(mUsbConnection, mBulkOutEndpoint))
				bytesToWrite = 0;
			else {
				Object clientData = null;
				// Tagging the request with this controller lets the wait loop pick out its own
				// completion among the others that requestWait returns.
				if (true == isReliable)
					request.setClientData(this);
				if (!request.queue(ByteBuffer.wrap(writeBuffer), bytesToWrite))
					bytesToWrite = 0;
				else {
					if (true == isReliable) {
						// wait until our own request has completed
						while (clientData != this) {
							UsbRequest reqComplete = mUsbConnection
									.requestWait();
							if (null == reqComplete) {
								bytesToWrite = 0;
								break;
							}
							clientData = reqComplete.getClientData();
						}
					}
				}
			}
			// An unreliable write that queued successfully returns without waiting and without
			// closing the request.
			if (0 == bytesToWrite || true == isReliable)
				request.close();
		}
		// This counts bytes queued, not bytes confirmed. 0 means not open, a non-positive length,
		// or a failed initialize, queue or wait.
		return bytesToWrite;
	}

	public int write(byte[] writeBuffer) {
		int bytesToWrite = writeBuffer.length;
		return write(writeBuffer, bytesToWrite, true);
	}

	/**
	 * Returns the lineStatus cached in the info node rather than querying the device; -1 and -2
	 * mark a closed device or a missing controller.
	 */
	public short getLineStatus() {
		short ret;
		if (!isOpen())
			ret = -1;
		else if (null == mProcessInCtrl)
			ret = -2;
		else
			ret = mDeviceInfoNode.lineStatus;
		return ret;
	}

	public int getQueueStatus() {
		int ret;
		if (!isOpen())
			ret = -1;
		else if (null == mProcessInCtrl)
			ret = -2;
		else
			ret = mProcessInCtrl.getBytesAvailable();
		return ret;
	}

	public boolean setChars(byte eventChar, byte eventCharEnabled,
			byte errorChar, byte errorCharEnabled) {
		boolean ret = false;
		if (isOpen()) {
			// Example: eventChar 0x0D with the enable flag set gives wValue 0x010D. The error-char
			// request 7 is sent only after request 6 returns 0, and the empty statements leave ret
			// false on any non-zero result, so true needs both transfers to return 0.
			int index = (int) eventChar & 0xFF;
			if (eventCharEnabled != 0)
				index |= 1 << 8;
			if (0 != getConnection().controlTransfer(
					0x40,
					6, index, mInterfaceID, null, 0,
					0))
				;
			else {
				index = (int) errorChar & 0xFF;
				if (errorCharEnabled > 0)
					index |= 1 << 8;
				if (0 != getConnection().controlTransfer(
						0x40,
						7, index, mInterfaceID,
						null, 0, 0))
					;
				else
					ret = true;
			}
		}
		return ret;
	}

	public boolean setBitMode(byte mask, byte enable) {
		boolean ret = true;
		int index;
		// Some enable values are refused for some types before anything is sent. For example, type
		// 1 is always refused, type 0 needs bit 0 set, type 8 refuses values above 64, and types
		// without a branch accept any value.
		int type = mDeviceInfoNode.type;
		if (!isOpen())
			ret = false;
		else if (type == 1) {
			ret = false;
		} else if ((type == 0) && (enable != 0)) {
			if ((enable & 0x01) == 0)
				ret = false;
		} else if ((type == 4) && (enable != 0)) {
			if ((enable & 0x1d) == 0)
				ret = false;
			else if (enable == 2
					&& mUsbInterface.getId() != 0)
				ret = false;
		} else if ((type == 5) && (enable != 0)) {
			if ((enable & 0x25) == 0)
				ret = false;
		} else if ((type == 6) && (enable != 0)) {
			if ((enable & 0x5f) == 0)
				ret = false;
			else if (((enable & 0x48) > 0)
					&& (mUsbInterface.getId() != 0))
				ret = false;
		} else if ((type == 7) && (enable != 0)) {
			if ((enable & 0x07) == 0)
				ret = false;
			else if ((enable == 2)
					&& (mUsbInterface.getId() != 0)
					&& (mUsbInterface.getId() != 1))
				ret = false;
		} else if ((type == 8)
				&& (enable != 0)
				&& (enable > 64)) {
			ret = false;
		}

		if (ret) {
			// Example: mask 0xFF and enable 0x02 give wValue 0x02FF for request 0x0b.
			index = ((int) mask) & 0xff;
			index |= (enable << 8);
			if (0 != getConnection().controlTransfer(0x40, (byte) 0x0b, index,
					mInterfaceID, null, 0, 0))
				ret = false;
		}
		return ret;
	}

	public byte getBitMode() {
		byte ret;
		byte[] bytRes = new byte[1];
		// -1 means closed and -3 means the transfer did not return exactly one byte; otherwise the
		// byte read from the device is returned.
		if (!isOpen())
			ret = -1;
		else if (bytRes.length != getConnection().controlTransfer(
				-64,
				12, 0, mInterfaceID, bytRes,
				bytRes.length, 0))
			ret = -3;
		else
			ret = bytRes[0];

		return ret;
	}

	public boolean resetDevice() {
		boolean ret = true;
		if (true != isOpen())
			ret = false;
		else if (0 != getConnection().controlTransfer(
				0x40,
				0, 0, 0, null, 0, 0))
			ret = false;
		return ret;
	}

	/**
	 * Purge rx and tx buffers
	 * 
	 * @param rxTx (1 means RXBuff, 2 means TXBuff)
	 */
	public boolean purge(byte rxTx) {
		boolean RXBuff = false;
		boolean TXBuff = false;

		// The bits combine: rxTx 3 purges both buffers, while 0 purges neither and returns false.
		if ((rxTx & 1) == 1)
			RXBuff = true;
		if ((rxTx & 2) == 2)
			TXBuff = true;

		return purgeRxTx(RXBuff, TXBuff);
	}

	private boolean purgeRxTx(boolean RXbuff, boolean TXbuff) {
		boolean ret = false;
		if (!isOpen())
			ret = false;
		else {
			if (RXbuff) {
				int valueToPurge = 1;
				// The RX purge request is sent six times. Any non-zero result returns false before
				// the host-side buffered data is dropped.
				for (int i = 0; i < 6; i++) {
					if (0 != getConnection().controlTransfer(
							0x40,
							0, valueToPurge,
							mInterfaceID, null, 0, 0)) {
						return ret;
					}
				}
				// Clear RX buffer
				mProcessInCtrl.purgeINData();
				ret = true;
			}
			// When both flags are set, the TX result decides the return value.
			if (TXbuff) {
				int valueToPurge = 2;
				if (0 != getConnection().controlTransfer(
						0x40,
						0, valueToPurge, mInterfaceID,
						null, 0, 0))
					ret = false;
				else
					ret = true;
			}
		}
		return ret;
	}

	public boolean setLatencyTimer(byte latency_time) {
		boolean ret = false;
		// Masking to 0..255 sends a negative byte such as -1 as 255.
		int bytesU32 = latency_time & 0xFF;
		if (true != isOpen())
			ret = false;
		else if (0 != getConnection().controlTransfer(
				0x40,
				9, bytesU32, mInterfaceID, null,
				0, 0))
			ret = false;
		else {
			mLatencyTimer = latency_time;
			ret = true;
		}
		return ret;
	}

	public byte getLatencyTimer() {
		// Returns 0 when the read does not return exactly one byte, and -1 when the device is
		// closed.
		byte ret = 0;
		byte[] bytRes = new byte[1];
		if (!isOpen())
			ret = -1;
		else if (bytRes.length == getConnection().controlTransfer(
				-64,
				10, 0, mInterfaceID, bytRes,
				bytRes.length, 0))
			ret = bytRes[0];
		return ret;
	}

	private boolean findDeviceEndpoints() {
		for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
			// Type 2 is bulk and direction 128 is IN in Android's UsbConstants. With several bulk
			// endpoints in one direction, the last one found is kept.
			if (mUsbInterface.getEndpoint(i).getType() == 2) {
				if (mUsbInterface.getEndpoint(i).getDirection() == 128) {
					mBulkInEndpoint = mUsbInterface.getEndpoint(i);
					mMaxPacketSize = mBulkInEndpoint.getMaxPacketSize();
				} else {
					mBulkOutEndpoint = mUsbInterface.getEndpoint(i);
				}
			}
		}

		return (mBulkOutEndpoint != null && mBulkInEndpoint != null);

	}

	/**
	 * Returns the bulk-in endpoint's max packet size, which is 0 until openDevice finds the
	 * endpoints.
	 */
	int getMaxPacketSize() {
		return mMaxPacketSize;
	}

}
