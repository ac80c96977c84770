/*
 * Reports classic-discovery results through the system ACTION_FOUND broadcast. Only devices that
 * are bonded, not on the blacklist and not already in BLEManager.foundDevices are recorded and
 * announced as onScanDevice, with a QBioPass built with false. startScan registers the receiver
 * and then starts discovery; stopScan cancels discovery and unregisters the receiver.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BTScanCallback extends IScanCallback implements ISubject {

  @Override
  public void startScan(Context context) {
    // Register the broadcast receiver
    IntentFilter filter = new IntentFilter();

    filter.addAction(BluetoothDevice.ACTION_FOUND);

    // Registered before discovery starts so early results are not missed.
    context.registerReceiver(broadcastReceiver, filter);
    BLEManager.bluetoothAdapter(context).startDiscovery();
  }

  /**
   * When discovery finds a device
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        StringBuffer log = new StringBuffer();
        log.append("found device => " + device.getName());
        log.append(", found getAddress => " + device.getAddress());

        String newAddr = device.getAddress();

        if (!Config.blackAddrList.contains(newAddr)) {
          // Queries the bonded set again for every found device.
          boolean isPairDevice = BLEManager.listPairDevice(context).containsKey(newAddr);
          boolean isNewFound = !BLEManager.foundDevices.containsKey(newAddr);
          boolean isConnected = BLEManager.listConnectedPools().containsKey(newAddr);

          log.append(", isPairDevice => " + isPairDevice);
          log.append(", isNewFound => " + isNewFound);
          log.append(", isConnected => " + isConnected);
          Util.LOG(log.toString());

          // isConnected is only logged; a device with an open pool is still reported if its
          // address is new.
          if (isPairDevice && isNewFound) {
            BLEManager.foundDevices.put(newAddr, device);
            QBioPass bioPass = new QBioPass(device, false);
            Util.LOG("notify => " + bioPass.getName());
            BTScanCallback.this.notify(ScanDeviceListener.Listener.onScanDevice, bioPass);
          }
        }
      }
    }
  };

  @Override
  public void stopScan(Context context) {
    BLEManager.bluetoothAdapter(context).cancelDiscovery();
    try {
      // Unregistering a receiver that was never registered throws, for example when scanDevice
      // calls stopScan before any scan has run; the catch absorbs that.
      context.unregisterReceiver(broadcastReceiver);
    } catch (Exception ex) {
      Util.LOG(ex);
    }
  }

}
