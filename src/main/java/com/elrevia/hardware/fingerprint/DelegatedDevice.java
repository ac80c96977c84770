/*
 * Presents a single IFingerprintDevice that picks a concrete device again on every call. Built
 * with a connection pool, it uses a BLE.Device over that pool while the pool reports connected,
 * and Null.Device otherwise. Built without a pool, it reads the attached USB device type and picks
 * the MicroChip, Q360 or FPC1080 device with the matching storage, or Null.Device when nothing is
 * attached. Each interface method resolves the device and forwards its arguments, so a dropped
 * connection or an unplugged USB device takes effect on the next call.
 */
package com.elrevia.hardware.fingerprint;

import android.content.Context;

import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.USBManager;
import com.elrevia.hardware.fingerprint.BLE.Device;
import com.elrevia.hardware.fingerprint.BLE.IConnectionPool;
import com.elrevia.hardware.flash.BLE.Storage;

import java.security.Key;
import java.security.KeyPair;

public final class DelegatedDevice implements IFingerprintDevice {

  private Context _context;
  /**
   * Set only by the pool constructor, and it selects the pool path whatever the pool type;
   * BLEManager also passes classic pools here.
   */
  private boolean isBLEConnection;

  private IConnectionPool connectionPool;
  /**
   * Replaced on every getDevice call, so it only holds the most recent instance.
   */
  private IFingerprintDevice _device;

  public DelegatedDevice(Context context) {
    this._context = context;
  }

  public DelegatedDevice(Context context, IConnectionPool connectionPool) {
    this._context = context;
    this.isBLEConnection = true;
    this.connectionPool = connectionPool;
  }

  /**
   * Builds new objects on each call. Calling enrol and then authorize, for example, uses two
   * separate Device instances over the same pool, along with new Storage.
   */
  private IFingerprintDevice getDevice(Context context) {

    if (isBLEConnection) {
      // The connection is checked on every call, so a pool that has dropped gives Null.Device from
      // then on.
      if (connectionPool != null && connectionPool.isConnected()) {
        _device = new Device(
            context,
            new Storage(context),
            DeviceType.BioPass,
            connectionPool);
      } else {
        _device = new com.elrevia.hardware.fingerprint.Null.Device(context);
      }
    } else {
      DeviceType type = USBManager.getAttachedDeviceType(context);

      // No attached USB device gives Null.Device.
      if (type == null) {
        _device = new com.elrevia.hardware.fingerprint.Null.Device(context);
      } else {
        // A type not listed in the switch leaves _device unchanged, so the previous call's
        // instance is returned, or null on the first call.
        switch (type) {
          // QRider and QCase2 use the MicroChip driver and storage, whose openDevice accepts
          // exactly these two types.
          case QRider:
          case QCase2:
            _device = new com.elrevia.hardware.fingerprint.MicroChip.Device(
                context,
                new com.elrevia.hardware.flash.MicroChip.Storage(context),
                type);
            break;
          case Q360:
            _device = new com.elrevia.hardware.fingerprint.Q360.Device(
                context,
                new com.elrevia.hardware.flash.Q360.Storage(context),
                type);
            break;
          case QCase1:
            _device = new com.elrevia.hardware.fingerprint.FPC1080.Device(
                context,
                new com.elrevia.hardware.flash.FPC1080.Storage(context),
                type);
            break;
        }
      }
    }

    return _device;
  }

  @Override
  public void release(){
    // Releases a freshly resolved device, not one kept from an earlier call.
    getDevice(_context).release();
  }


  @Override
  public boolean enrol(
      String account, int fingerNo, int enrolTimes, EventListener listener)
  {
    // Like every method below, this forwards the arguments unchanged to the resolved device and
    // returns its result; with no device that is whatever Null.Device returns.
    return getDevice(_context).enrol(account, fingerNo, enrolTimes, listener);
  }

  @Override
  public enumErrorCode authorize(EventListener listener){
    return getDevice(_context).authorize(listener);
  }

  @Override
  public byte[] encrypt(Key key, byte[] data) throws Exception {
    return getDevice(_context).encrypt(key, data);
  }

  @Override
  public byte[] decrypt(Key key, byte[] data) throws Exception {
    return getDevice(_context).decrypt(key, data);
  }

  @Override
  public KeyPair getKeyPair(int fingerNo) {
    return getDevice(_context).getKeyPair(fingerNo);
  }

  @Override
  public KeyPair getDefaultKey() {
    return getDevice(_context).getDefaultKey();
  }

  @Override
  public boolean updateDefaultKey(KeyPair keyPair) {
    return getDevice(_context).updateDefaultKey(keyPair);
  }

  @Override
  public void triggerSensorToScan(){
    getDevice(_context).triggerSensorToScan();
  }

  @Override
  public String getSerialNumber() {
    return getDevice(_context).getSerialNumber();
  }

  @Override
  public String getDeviceId() {
    return getDevice(_context).getDeviceId();
  }

  @Override
  public String generateTOTP(int fingerNo, long time) {
    return getDevice(_context).generateTOTP(fingerNo, time);
  }

  @Override
  public byte[] getSeed(int fingerNo) {
    return getDevice(_context).getSeed(fingerNo);
  }

  @Override
  public boolean addUploadedSeed(int... fingerNo) {
    // The int array is passed straight into the target's varargs parameter, so the target receives
    // the same elements.
    return getDevice(_context).addUploadedSeed(fingerNo);
  }

  @Override
  public boolean removeUploadedSeed(int... fingerNo) {
    return getDevice(_context).removeUploadedSeed(fingerNo);
  }

  @Override
  public Integer[] getUploadedSeeds(){
    return getDevice(_context).getUploadedSeeds();
  }

  @Override
  public int getExternalBatteryVoltage() {
    return getDevice(_context).getExternalBatteryVoltage();
  }

  @Override
  public void updateFirmware(byte[] firmware, UpdateFirmwareEvent listener) {
    getDevice(_context).updateFirmware(firmware, listener);
  }

  @Override
  public String getFirmwareVersion() {
    return getDevice(_context).getFirmwareVersion();
  }

  @Override
  public boolean powerControl(PowerStatus powerStatus, short timeToIdleModeInMins) {
    return getDevice(_context).powerControl(powerStatus, timeToIdleModeInMins);
  }

  @Override
  public boolean setSerialNumber(String serialNumber) {
    return getDevice(_context).setSerialNumber(serialNumber);
  }

  @Override
  public boolean setDeviceId(String deviceId) {
    return getDevice(_context).setDeviceId(deviceId);
  }

  @Override
  public int writeFlash(int sector, byte[] data, int bytes) {
    return getDevice(_context).writeFlash(sector, data, bytes);
  }

  @Override
  public int readFlash(int sector, byte[] data, int bytes) {
    return getDevice(_context).readFlash(sector, data, bytes);
  }

  @Override
  public DeviceType getDeviceType() {
    return getDevice(_context).getDeviceType();
  }

  @Override
  public boolean writeFile(String fileName, byte[] data) {
    return getDevice(_context).writeFile(fileName, data);
  }

  @Override
  public boolean exists(String fileName) {
    return getDevice(_context).exists(fileName);
  }

  @Override
  public byte[] readFile(String fileName) {
    return getDevice(_context).readFile(fileName);
  }

  @Override
  public boolean delFile(String fileName) {
    return getDevice(_context).delFile(fileName);
  }

  @Override
  public int[] getEnrolledFingerNo(Object... account) {
    // The Object array is passed as the target's varargs array itself, not wrapped as a single
    // element.
    return getDevice(_context).getEnrolledFingerNo(account);
  }

  @Override
  public boolean unregister(int fingerNo, Object... account) {
    return getDevice(_context).unregister(fingerNo, account);
  }
}
