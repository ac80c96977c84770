package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * LE discovery. Each address seen for the first time since BLEManager.scanDevice cleared the found
 * list is reported once; blacklisted addresses are ignored.
 */
class LEScanCallback extends IScanCallback implements BluetoothAdapter.LeScanCallback {

  @Override
  public void startScan(Context context) {
    BLEManager.bluetoothAdapter(context).startLeScan(this);
  }

  @Override
  public void stopScan(Context context) {
    BLEManager.bluetoothAdapter(context).stopLeScan(this);
  }

  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    Util.LOG("found device => " + device.getName() + ", " + device.getAddress() + ", rssi " + rssi);

    if (!Config.blackAddrList.contains(device.getAddress()) && BLEManager.putFoundDevice(device)) {
      notify(ScanDeviceListener.Listener.onScanDevice, new QBioPass(device, true));
    }
  }
}
