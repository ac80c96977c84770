/*
 * Scans the UsbManager device list for a device whose vendor and product IDs match a DeviceType.
 * getAttachedDeviceType skips devices without permission, isDeviceAttached ignores permission,
 * hasPermission checks only the first recognized device, and requestPermission asks for every
 * recognized one. The device map is read again on each call, so results follow the current
 * attachment state.
 */
package com.elrevia.hardware;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class USBManager {
    /**
     * Returns the first recognized device that already has permission, or null, so an attached
     * scanner without permission also yields null.
     */
    public static DeviceType getAttachedDeviceType(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        DeviceType deviceType = null;

        Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
        while (true == deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            // A null entry ends the scan early rather than being skipped.
            if (null == usbDevice) {
                break;
            }

            if (true != usbManager.hasPermission(usbDevice)) {
                continue;
            }

            deviceType = DeviceType.getDeviceType(usbDevice.getVendorId(), usbDevice.getProductId());
            if (null != deviceType) {
                break;
            }
        }
        return deviceType;
    }

    /**
     * True as soon as any recognized device is present, whether or not permission has been
     * granted.
     */
    public static boolean isDeviceAttached(Context context) {
        boolean isAttached = false;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        DeviceType deviceType = null;

        Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
        while (true == deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (null == usbDevice) {
                break;
            }

            deviceType = DeviceType.getDeviceType(usbDevice.getVendorId(), usbDevice.getProductId());
            if (null != deviceType) {
                isAttached = true;
                break;
            }
        }
        return isAttached;
    }

    /**
     * Only the first recognized device in the map's iteration order is checked; false when none is
     * recognized.
     */
    public static boolean hasPermission(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        boolean hasPermission = false;

        Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
        while (true == deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (null == usbDevice) {
                break;
            }

            DeviceType deviceType = DeviceType.getDeviceType(usbDevice.getVendorId(), usbDevice.getProductId());
            if (null != deviceType) {
                hasPermission = usbManager.hasPermission(usbDevice);
                break;
            }
        }
        return hasPermission;
    }

    /**
     * Requests permission for each recognized device; the answer arrives later as a broadcast with
     * Config.USB_PERMISSION_REQUEST, which the caller must receive.
     */
    public static void requestPermission(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
        while (true == deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (null == usbDevice) {
                break;
            }

            DeviceType deviceType = DeviceType.getDeviceType(usbDevice.getVendorId(), usbDevice.getProductId());
            if (null != deviceType) {
                // 向使用者提示需要授與 USB 權限
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(Config.USB_PERMISSION_REQUEST), 0);
                usbManager.requestPermission(usbDevice, permissionIntent);
            }
        }
    }
}
