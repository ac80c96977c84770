package com.bralaro.usb;

import java.nio.ByteBuffer;

/**
 * One bulk-in transfer buffer. BulkInWorker fills it from the device and ProcessRequestWorker
 * hands its payload to ProcessInCtrl; then it goes back to the writable pool.
 */
class InBuffer {
	private final ByteBuffer mBuffer;
	private int mLength;

	InBuffer(int size) {
		// Heap-backed, because BulkInWorker reads straight into array().
		mBuffer = ByteBuffer.allocate(size);
	}

	ByteBuffer getInputBuffer() {
		return mBuffer;
	}

	void setLength(int length) {
		mLength = length;
	}

	int getLength() {
		return mLength;
	}

	void purge() {
		mBuffer.clear();
		mLength = 0;
	}
}
