package com.bralaro.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB bridges this driver supports and hands out a USB_Controller per
 * interface. One instance serves the whole process.
 */
public class FingerQUSBManager {

	public static class USBException extends Exception {
		public USBException(String message) {
			super(message);
		}
	}

	/** Buffer and timeout settings a controller copies when it is opened. */
	public static class DriverParameters {
		private int mMaxBufferSize = 16384;
		private int mMaxTransferSize = 16384;
		private int mBufferNumber = 16;
		private int mReadTimeout = 5000;

		public int getMaxBufferSize() {
			return mMaxBufferSize;
		}

		public void setMaxBufferSize(int size) {
			mMaxBufferSize = size;
		}

		public int getMaxTransferSize() {
			return mMaxTransferSize;
		}

		public void setMaxTransferSize(int size) {
			mMaxTransferSize = size;
		}

		public int getBufferNumber() {
			return mBufferNumber;
		}

		public void setBufferNumber(int number) {
			mBufferNumber = number;
		}

		public int getReadTimeout() {
			return mReadTimeout;
		}

		public void setReadTimeout(int timeout) {
			mReadTimeout = timeout;
		}
	}

	/** What USB_Controller reads from the device's descriptors. */
	public static class BralaRoDeviceInfoListNode {
		public int location;
		public short bcdDevice;
		public byte iSerialNumber;
		public String serialNumber;
		public int breakOnParam;
		public String description;
		public int type;
		public short lineStatus;
	}

	private static FingerQUSBManager sInstance;

	/** Kept in a List: FingerPidVid cannot go into hash-based collections. */
	private final List<FingerPidVid> mSupportedIds = new ArrayList<FingerPidVid>();
	private final List<USB_Controller> mControllers = new ArrayList<USB_Controller>();
	private final DriverParameters mParams = new DriverParameters();
	private UsbManager mUsbManager;

	private FingerQUSBManager(UsbManager usbManager) {
		mUsbManager = usbManager;
		mSupportedIds.add(new FingerPidVid(0x0403, 0x6014));
	}

	public static synchronized FingerQUSBManager getInstance(Context context) throws USBException {
		UsbManager usbManager = context == null ? null
				: (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null)
			throw new USBException("USB host is not available");
		if (sInstance == null)
			sInstance = new FingerQUSBManager(usbManager);
		sInstance.mUsbManager = usbManager;
		return sInstance;
	}

	/**
	 * Rebuilds the list from the permitted, supported devices attached now, one entry per
	 * interface, and returns its size.
	 */
	public synchronized int createDeviceInfoList(Context context) {
		mControllers.clear();
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (!mSupportedIds.contains(new FingerPidVid(device.getVendorId(), device.getProductId()))
					|| !mUsbManager.hasPermission(device))
				continue;
			for (int i = 0; i < device.getInterfaceCount(); i++)
				mControllers.add(new USB_Controller(context, mUsbManager, device, device.getInterface(i)));
		}
		return mControllers.size();
	}

	public synchronized int getDeviceInfoList(int numDevices, BralaRoDeviceInfoListNode[] deviceList) {
		int n = Math.min(Math.min(numDevices, deviceList.length), mControllers.size());
		for (int i = 0; i < n; i++)
			deviceList[i] = mControllers.get(i).getDeviceInfo();
		return n;
	}

	/** Returns the opened controller, or null when the index is unknown or the open fails. */
	public synchronized USB_Controller openByIndex(Context context, int index) {
		if (index < 0 || index >= mControllers.size())
			return null;
		USB_Controller controller = mControllers.get(index);
		try {
			controller.setContext(context);
			controller.setDriverParameters(mParams);
			if (!controller.isOpen() && !controller.openDevice(mUsbManager))
				return null;
		} catch (Throwable t) {
			// openDevice reports a failed step through Assert.fail, an Error.
			Log.i("usbdriver", "openByIndex: " + t.getMessage(), t);
			controller.close();
			return null;
		}
		return controller;
	}
}
