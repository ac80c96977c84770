/*
 * Runs a background thread that repeatedly takes filled buffers from the shared ProcessInCtrl, has
 * it process their bulk-in data, empties them and hands them back for reuse. Call start before
 * stop, because stop joins the thread that start created.
 */
package com.bralaro.usb;

import android.util.Log;

class ProcessRequestWorker implements Runnable {
	private Thread			_worker;
	private volatile boolean	_keepRunning;
	private ProcessInCtrl	mInCtrl;
	int						mNrBuf;

	ProcessRequestWorker(ProcessInCtrl inCtrl) {
		mInCtrl = inCtrl;
		mNrBuf = mInCtrl.getParams().getBufferNumber();
	}

	public void start() {
		_keepRunning = true;
		_worker = new Thread(this);
		_worker.start();
	}

	public void stop() {
		try {
			_keepRunning = false;
			// Clearing the volatile flag ends the loop at its next check, and join then waits for
			// that. An interrupt during the wait is restored on the calling thread.
			_worker.join();
			_worker = null;
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void run() {
		try {
			Log.i("usbdriver", "ProcessRequestWorker thread starts");
			while (_keepRunning) {
				InBuffer inBuf = mInCtrl.acquireReadableBuffer();
				if (inBuf != null) {
					mInCtrl.processBulkInData(inBuf);
					inBuf.purge();
					mInCtrl.releaseWritableBuffer(inBuf);
				}
			}
		} catch (InterruptedException e) {
			Log.i("usbdriver", "ProcessRequestWorker InterruptedException");
			return;
		} catch (Exception e) {
			Log.e("ProcessRequestThread::", "Fatal error!");
			return;
		} finally {
			Log.i("usbdriver", "ProcessRequestWorker thread stops");
		}
	}
}
