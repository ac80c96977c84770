/*
 * Builds lists of fingerprint devices. Each connected BLE connection pool is wrapped in its own
 * DelegatedDevice, and one more DelegatedDevice is built from the context alone for the USB path.
 */
package com.elrevia.hardware;

import android.content.Context;

import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.IConnectionPool;
import com.elrevia.hardware.fingerprint.DelegatedDevice;

import java.util.ArrayList;
import java.util.List;

public final class DeviceManager {
    /**
     * List all the supported fingerprint scanners connected to the host
     */
    public static List<IFingerprintDevice> listDevice(Context context) {
        // BLE entries come first, followed by the USB entry.
        List<IFingerprintDevice> listDevice = new ArrayList<>();
        listDevice.addAll(listBLEDevice(context));
        listDevice.addAll(listUSBDevice(context));
        return listDevice;
    }

    /**
     * List all BLE devices that are connected (paired)
     */
    public static List<IFingerprintDevice> listBLEDevice(Context context) {
        List<IFingerprintDevice> listDevice = new ArrayList<>();
        List<IConnectionPool> listConnectionPool = BLEManager.listConnectedDevice();
        for (IConnectionPool connectionPool : listConnectionPool) {
            IFingerprintDevice device = new DelegatedDevice(context, connectionPool);
            listDevice.add(device);
        }

        return listDevice;
    }

    /**
     * List the USB type fingerprint scanner device
     */
    public static List<IFingerprintDevice> listUSBDevice(Context context) {
        List<IFingerprintDevice> listDevice = new ArrayList<>();

        // Added unconditionally, whether or not a scanner is attached, so listUSBDevice returns
        // exactly one element and listDevice is never empty.
        listDevice.add(new DelegatedDevice(context));

        return listDevice;
    }

    public static String getQLibVersion() {
        return Config.QLIB_VERSION;
    }
}
