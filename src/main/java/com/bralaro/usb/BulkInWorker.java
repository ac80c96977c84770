package com.bralaro.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A worker thread to transfer data from the USB device. It keeps reading
 * until a stop is requested.
 * 
 */
class BulkInWorker implements Runnable {
	/**
	 * Initialize this object.
	 * 
	 * @param inCtrl
	 *            The input control to manipulate the input buffers.
	 */
	BulkInWorker(USB_Controller usbController,ProcessInCtrl inCtrl, UsbDeviceConnection connection,
			UsbEndpoint endpoint) {
		// Buffer count, transfer size and timeout are read once; later parameter changes do not
		// affect this worker.
		mUSBController = usbController;
		mBulkIn = endpoint;
		mConnection = connection;
		mInCtrl = inCtrl;
		mBufferNo = mInCtrl.getParams().getBufferNumber();
		mMaxTransferSize = mInCtrl.getParams().getMaxTransferSize();
		mReadTimeout = mUSBController.getDriverParameters().getReadTimeout();
	}

	// Start the thread.
	public void start() {
		_keepRunning = true;
		_worker = new Thread(this);
		_worker.start();
	}

	// Request stop and wait for the thread to terminate
	public void stop() {
		// Blocks until run returns, which can wait for a pending bulk transfer or buffer acquire
		// to finish.
		try {
			_keepRunning = false;
			_worker.join();
			_worker = null;
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// Read transfer data from a device. The maximum of one read transfer is
	// controlled by the input control. All internal input buffers are cycled
	// regularly in order to gather the transfer data from the device.
	public void run() {
		Log.i("usbtrace", "BulkInWorker thread starts");
		try {
			while (_keepRunning) {
				// Get an writable buffer. If we cannot get it, the process is
				// timeout
				InBuffer inBuf = mInCtrl.acquireWritableBuffer();
				if (inBuf == null) {
					// Timed out acquiring a buffer; try again
				} else {
					// Now we prepare to use the buffer to read transfer data
					// from a device.
					ByteBuffer byteBuffer = inBuf.getInputBuffer();
					// Resets position and limit so the whole backing array is writable from offset
					// 0.
					byteBuffer.clear();
					byte[] readBuf = byteBuffer.array();
					// Writes straight into the backing array; returns the byte count, or a
					// negative value on failure.
					int totalBytesRead = mConnection.bulkTransfer(mBulkIn,
							readBuf, mMaxTransferSize, mReadTimeout);
					// Queue the buffer into the readable queue for
					// transferring the data to the client
					if (totalBytesRead <= 2) {
						// No data read or just CR, LF
						mInCtrl.releaseWritableBuffer(inBuf);
					} else {
						// After position then flip, e.g. 64 bytes read gives position 0 and limit
						// 64.
						byteBuffer.position(totalBytesRead);
						byteBuffer.flip();
						inBuf.setLength(totalBytesRead);
						mInCtrl.releaseReadableBuffer(inBuf);
					}
				}
			}
		} catch (Exception e) {
			Log.i("usbtrace", e.getMessage(), e);
		} finally {
			Log.i("usbtrace", "BulkInWorker thread stops");
		}
	}

	UsbRequest mRequest;
	UsbDeviceConnection mConnection;
	UsbEndpoint mBulkIn;
	int mBufferNo;
	int mMaxTransferSize;
	int mReadTimeout;
	ProcessInCtrl mInCtrl;
	USB_Controller mUSBController;
	private Thread _worker;
	private volatile boolean _keepRunning;
	
}
