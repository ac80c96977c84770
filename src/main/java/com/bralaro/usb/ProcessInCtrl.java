package com.bralaro.usb;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Input side of an open controller. A fixed pool of transfer buffers cycles from writable
 * (BulkInWorker fills them) to readable (ProcessRequestWorker empties them) and back. The payload
 * of every max packet, less its 2-byte modem/line status header, goes into a ring buffer of
 * getMaxBufferSize() bytes that read() drains.
 */
class ProcessInCtrl {
	private static final int STATUS_BYTES = 2;
	private static final long POLL_MS = 50;

	private final USB_Controller mUsbController;
	private final FingerQUSBManager.DriverParameters mParams;
	private final ArrayBlockingQueue<InBuffer> mWritable;
	private final ArrayBlockingQueue<InBuffer> mReadable;

	private final ReentrantLock mLock = new ReentrantLock();
	private final Condition mDataArrived = mLock.newCondition();
	private final Condition mSpaceFreed = mLock.newCondition();
	private final byte[] mRing;
	private int mHead;
	private int mCount;
	private boolean mClosed;

	ProcessInCtrl(USB_Controller usbController) {
		mUsbController = usbController;
		mParams = usbController.getDriverParameters();
		int n = mParams.getBufferNumber();
		mWritable = new ArrayBlockingQueue<InBuffer>(n);
		mReadable = new ArrayBlockingQueue<InBuffer>(n);
		for (int i = 0; i < n; i++)
			mWritable.add(new InBuffer(mParams.getMaxTransferSize()));
		mRing = new byte[mParams.getMaxBufferSize()];
	}

	FingerQUSBManager.DriverParameters getParams() {
		return mParams;
	}

	/** Returns null when no buffer came free in time; the caller tries again. */
	InBuffer acquireWritableBuffer() throws InterruptedException {
		return mWritable.poll(POLL_MS, TimeUnit.MILLISECONDS);
	}

	void releaseWritableBuffer(InBuffer buffer) {
		mWritable.offer(buffer);
	}

	void releaseReadableBuffer(InBuffer buffer) {
		mReadable.offer(buffer);
	}

	InBuffer acquireReadableBuffer() throws InterruptedException {
		return mReadable.poll(POLL_MS, TimeUnit.MILLISECONDS);
	}

	/** Strips the status header of each max packet and queues the payload for read(). */
	void processBulkInData(InBuffer buffer) throws InterruptedException {
		int packetSize = mUsbController.getMaxPacketSize();
		byte[] data = buffer.getInputBuffer().array();
		int length = buffer.getLength();
		for (int offset = 0; offset < length; offset += packetSize) {
			int end = Math.min(offset + packetSize, length);
			if (end - offset < STATUS_BYTES)
				break;
			mUsbController.mDeviceInfoNode.lineStatus = (short) (data[offset + 1] & 0xff);
			put(data, offset + STATUS_BYTES, end - offset - STATUS_BYTES);
		}
	}

	private void put(byte[] data, int offset, int length) throws InterruptedException {
		mLock.lock();
		try {
			while (!mClosed && mRing.length - mCount < length)
				mSpaceFreed.await(POLL_MS, TimeUnit.MILLISECONDS);
			if (mClosed)
				return;
			for (int i = 0; i < length; i++)
				mRing[(mHead + mCount + i) % mRing.length] = data[offset + i];
			mCount += length;
			mDataArrived.signalAll();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Waits up to waitMs for bytesToRead bytes, then copies what is there. Returns the number of
	 * bytes copied, which is short of bytesToRead only on timeout.
	 */
	int readBulkInData(byte[] readBuffer, int bytesToRead, long waitMs) {
		int wanted = Math.min(bytesToRead, readBuffer.length);
		long deadline = System.currentTimeMillis() + waitMs;
		mLock.lock();
		try {
			long left = waitMs;
			while (!mClosed && mCount < wanted && left > 0) {
				mDataArrived.await(left, TimeUnit.MILLISECONDS);
				left = deadline - System.currentTimeMillis();
			}
			int n = Math.min(wanted, mCount);
			for (int i = 0; i < n; i++)
				readBuffer[i] = mRing[(mHead + i) % mRing.length];
			mHead = (mHead + n) % mRing.length;
			mCount -= n;
			mSpaceFreed.signalAll();
			return n;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			mLock.unlock();
		}
	}

	int getBytesAvailable() {
		mLock.lock();
		try {
			return mCount;
		} finally {
			mLock.unlock();
		}
	}

	/** Drops everything received but not yet read, queued buffers included. */
	void purgeINData() {
		InBuffer buffer;
		while ((buffer = mReadable.poll()) != null) {
			buffer.purge();
			mWritable.offer(buffer);
		}
		mLock.lock();
		try {
			mHead = 0;
			mCount = 0;
			mSpaceFreed.signalAll();
		} finally {
			mLock.unlock();
		}
	}

	void close() {
		mLock.lock();
		try {
			mClosed = true;
			mDataArrived.signalAll();
			mSpaceFreed.signalAll();
		} finally {
			mLock.unlock();
		}
		mReadable.clear();
		mWritable.clear();
	}
}
