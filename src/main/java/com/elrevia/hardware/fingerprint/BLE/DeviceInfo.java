/*
 * Holder pairing a connection pool with the Bluetooth device it belongs to.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothDevice;

@SuppressWarnings("unused")
class DeviceInfo
{
	IConnectionPool connection;
	BluetoothDevice device;
	public DeviceInfo(IConnectionPool connection,BluetoothDevice device)
	{
		this.connection = connection;
		this.device = device;
	}

}
