package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * A BioPass reader found by a scan. isBLE decides whether BLEManager links it over GATT or over
 * RFCOMM. Two instances for the same address are equal.
 */
public class QBioPass {

  private final BluetoothDevice device;
  private final boolean isBLE;

  public QBioPass(BluetoothDevice device, boolean isBLE) {
    this.device = device;
    this.isBLE = isBLE;
  }

  public String getAddress() {
    return device.getAddress();
  }

  public String getName() {
    return device.getName();
  }

  public boolean isBLE() {
    return isBLE;
  }

  public BluetoothDevice getBluetoothDevice() {
    return device;
  }

  public BluetoothSocket createSocket(UUID uuid) throws IOException {
    return device.createRfcommSocketToServiceRecord(uuid);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof QBioPass && getAddress().equals(((QBioPass) o).getAddress());
  }

  @Override
  public int hashCode() {
    return getAddress().hashCode();
  }

  @Override
  public String toString() {
    return getName() + " (" + getAddress() + ")";
  }
}
