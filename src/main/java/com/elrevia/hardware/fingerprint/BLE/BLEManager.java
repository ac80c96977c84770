/*
 * Keeps the app-wide Bluetooth state for fingerprint devices in static fields: the cached adapter,
 * the scan callbacks, the devices found by scanning and one connection pool per device address.
 * connectDevice reuses a live or pending pool for an address, or else builds a BLE or classic
 * pool, records it and hands it to a two-thread executor. Pools get the same maps and remove their
 * own address when they close or fail to connect. scanDevice and stopScan drive the LE and classic
 * scan callbacks as Config enables them. When Config.ENABLE_LE is set, initial must run before
 * scanDevice, because initial is what creates the LE callback. release stops scanning, drops the
 * status listeners and closes every pool.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.elrevia.hardware.fingerprint.DelegatedDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLEManager {

  private static BluetoothManager bluetoothManager;
  private static BluetoothAdapter bluetoothAdapter;
  private static BTScanCallback btScanCallback = new BTScanCallback();
  /**
   * Stays null until initial runs with Config.ENABLE_LE set; stopScan checks for null, scanDevice
   * does not.
   */
  private static LEScanCallback leScanCallback = null;

  /**
   * Concurrent because pool threads remove entries while caller threads read and add them. Each
   * pool receives this same map.
   */
  private static Map<String, DeviceInfo> connectedDevice = new ConcurrentHashMap<>();

  private static DeviceCallback btDeviceStatusCallback = new DeviceCallback();

  /**
   * Plain HashMap shared with the pools and the scan callback. It is cleared when a scan starts,
   * filled by scan results, and a classic pool removes its address once its receive loop ends.
   */
  public static Map<String, BluetoothDevice> foundDevices = new HashMap<>();
  private final static int REQUEST_ENABLE_BT = (int)System.currentTimeMillis();

  /**
   * A classic pool holds its thread for as long as its receive loop runs, so with two such
   * connections open a third pool waits in the queue.
   */
  private static ExecutorService service = Executors.newFixedThreadPool(2);

  /**
   * The no-argument Handler binds to the Looper of the thread that loads this class, so the scan
   * timeout runs on that thread.
   */
  private static Handler stopScanHandler = new Handler();

  /**
   * After the first non-null result the cached adapter is returned and the context is ignored.
   */
  static BluetoothAdapter bluetoothAdapter(Context context) {
    if (bluetoothAdapter != null) {
      return bluetoothAdapter;
    }

    if (context == null) {
      return null;
    }

    if (Config.ENABLE_LE) {
      BluetoothManager bluetoothManager = (BluetoothManager) context.
          getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = bluetoothManager.getAdapter();
    } else {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    return bluetoothAdapter;
  }

  /**
   * Unlike bluetoothAdapter, a null context returns null even when a manager is already cached.
   */
  static BluetoothManager bluetoothManager(Context context) {
    if (context == null) {
      return null;
    }

    if (bluetoothManager != null) {
      return bluetoothManager;
    }

    bluetoothManager = (BluetoothManager) context.
        getSystemService(Context.BLUETOOTH_SERVICE);

    return bluetoothManager;
  }

  public static void disConnectDevice(QBioPass bioPass) {
    // Expects an entry for the address; the pool's close removes that entry itself.
    connectedDevice.get(bioPass.getAddress()).connection.close();
  }

  public static void connectDevice(final Context context, final QBioPass bioPass, ConnectionListener connectionListener) {
    Util.LOG("connectDevice");

    // There are three cases: a connected pool answers at once and also keeps the listener for
    // later events, a pending pool is joined, and no pool means a new one is built.
    DeviceInfo existing = connectedDevice.get(bioPass.getAddress());
    if (existing != null
        && existing.connection.isConnected()){
      connectionListener.onAlreadyConnected(
          new DelegatedDevice(context, existing.connection));

      existing.connection.addListener(connectionListener);

    } else if (existing != null) {
      // A pool still queued or connecting to this address is joined, not replaced: the listener
      // hears its outcome.
      existing.connection.addListener(connectionListener);
    } else {

      IConnectionPool connectionPool;

      if (bioPass.isBLE()) {
        connectionPool = new LEConnectionPool(
            context, bioPass, connectedDevice, foundDevices);
      } else {
        connectionPool = new BTConnectionPool(
            context, bioPass, connectedDevice, foundDevices);
      }
      connectionPool.addListener(connectionListener);
      // Recorded before submit so that a second call for the same address finds the pending pool
      // instead of starting another; a failed connect removes the entry again.
      connectedDevice.put(bioPass.getAddress(), new DeviceInfo(connectionPool, bioPass.getBluetoothDevice()));
      service.submit(connectionPool);
    }
  }

  public static boolean hasSystemFeature(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  /**
   * The adapter check runs first, so with Bluetooth off the result is BluetoothNotReady even on
   * hardware without LE. Any exception, such as a missing default adapter, maps to UnknownError.
   */
  public static InitResultCode initial(Context context) {
    try{
      if(!isEnabled()){
        return InitResultCode.BluetoothNotReady;
      }

      if (!hasSystemFeature(context) && Config.ENABLE_LE ) {
        return InitResultCode.SystemNotSupport;
      }

      if (Config.ENABLE_LE && leScanCallback == null) {
        leScanCallback = new LEScanCallback();
      }

      return InitResultCode.Success;
    }catch (Exception ex){
      Util.LOG(ex);
      return InitResultCode.UnknownError;
    }
  }

  public static boolean isEnabled(){
    // Reads the default adapter, not the one cached by bluetoothAdapter.
    boolean enable = BluetoothAdapter.getDefaultAdapter().isEnabled();
    Util.LOG("enable = " + enable);
    return enable;
  }

  public static List<QBioPass> listBioPass() {

    List<QBioPass> bioPasses = new ArrayList<>();

    // Pools that are still connecting are skipped.
    for (DeviceInfo deviceInfo : connectedDevice.values()) {
      if (deviceInfo.connection.isConnected()) {
        bioPasses.add(new QBioPass(deviceInfo.device, true));
      }
    }

    return bioPasses;
  }

  public static List<IConnectionPool> listConnectedDevice() {

    List<IConnectionPool> pools = new ArrayList<>();

    for (DeviceInfo deviceInfo : connectedDevice.values()) {
      if (deviceInfo.connection.isConnected()) {
        pools.add(deviceInfo.connection);
      }
    }

    return pools;
  }

  /**
   * Returns the live map, not a copy; BTScanCallback uses it for membership checks.
   */
  static Map<String, DeviceInfo> listConnectedPools() {
    return connectedDevice;
  }

  public static Map<String, QBioPass> listFoundDevice(Context context) {
    Map<String, QBioPass> devices = new HashMap<>();
    Collection<BluetoothDevice> foundDevices = new ArrayList<>();

    // With ENABLE_BT the candidates are the bonded devices, not the scan results. For example,
    // with bonded A and B and a pool for A, only B is returned.
    if (Config.ENABLE_BT) {
      foundDevices.addAll(listPairDevice(context).values());
    } else {
      foundDevices.addAll(BLEManager.foundDevices.values());
    }

    for (BluetoothDevice device : foundDevices) {
      // Any address with a pool, connected or pending, is left out.
      if (!connectedDevice.containsKey(device.getAddress())) {
        devices.put(device.getAddress(), new QBioPass(device, true));
      }
    }
    return devices;
  }

  public static HashMap<String, BluetoothDevice> listPairDevice(Context context) {
    Set<BluetoothDevice> pair = bluetoothAdapter(context).getBondedDevices();
    Util.LOG("pair.list.size() = " + pair.size());

    HashMap<String, BluetoothDevice> list = new HashMap<>();

    for (BluetoothDevice device : pair) {
      Util.LOG("pair getAddress = " + device.getAddress());
      Util.LOG("pair getName = " + device.getName());
      // Keyed by address, so a device listed twice collapses to one entry.
      list.put(device.getAddress(), device);
    }

    return list;
  }

  /**
   * 把裝置記錄到Found Devices 內.
   *
   **/
  static boolean putFoundDevice(BluetoothDevice device) {
    // Returns true only the first time an address is seen; a later sighting does not replace the
    // stored device.
    boolean isNewAdded = false;
    if (!foundDevices.containsKey(device.getAddress())) {
      foundDevices.put(device.getAddress(), device);
      isNewAdded = true;
    }
    return isNewAdded;
  }

  public static void registerDeviceStatus(Context context, StatusListener statusListener) {
    btDeviceStatusCallback.register(context, statusListener);
  }

  public static void unRegisterDeviceStatus(Context context) {
    // Removes every listener, not only the one that was registered last.
    btDeviceStatusCallback.removeAllListener();
    btDeviceStatusCallback.unregister(context);
  }

  public static void release(Context context) {
    Util.LOG("release");
    BLEManager.stopScan(context);
    BLEManager.unRegisterDeviceStatus(context);

    Util.LOG("connectedPools.values() = " + connectedDevice.values().size());
    // A pool's close removes its own entry, so the loop walks a copy.
    for (DeviceInfo deviceInfo : new ArrayList<>(connectedDevice.values())) {
      deviceInfo.connection.close();
    }
    connectedDevice.clear();
  }

  public static void requestEnable(Context context, StatusListener statusListener) {
    // Registered before the system prompt opens so the state change from the user's answer reaches
    // the listener.
    registerDeviceStatus(context, statusListener);

    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    context.startActivity(enableBtIntent);
  }

  public static void scanDevice(final Context context, ScanDeviceListener deviceListener, Integer timeOuts) {
    Util.LOG("scanDevice");

    foundDevices.clear();
    // Also cancels the previous scan's timeout and removes its listeners, so an earlier caller
    // stops getting results.
    stopScan(context);

    // timeOuts is in milliseconds; null leaves the scan running until stopScan.
    if (timeOuts != null) {
      stopScanHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          stopScan(context);
        }
      }, timeOuts);
    }

    // If both flags are set, LE and classic scans run together and report to the same listener.
    if (Config.ENABLE_LE) {
      leScanCallback.addListener(deviceListener);
      leScanCallback.startScan(context);
    }

    if (Config.ENABLE_BT) {
      btScanCallback.addListener(deviceListener);
      btScanCallback.startScan(context);
    }
  }

  public static void stopScan(Context context) {
    Util.LOG("stopLeScan");
    // Removes any pending timeout so an old timer cannot stop a newer scan.
    stopScanHandler.removeCallbacksAndMessages(null);

    if (Config.ENABLE_LE && leScanCallback != null) {
      leScanCallback.stopScan(context);
      leScanCallback.removeAllListener();
    }

    if (Config.ENABLE_BT) {
      btScanCallback.stopScan(context);
      btScanCallback.removeAllListener();
    }
  }

  static void pairDevice(BluetoothDevice device) {
    try {
      // Called through reflection; any failure is only logged, so the caller cannot tell whether
      // bonding started, and the returned value is ignored.
      Method m = device.getClass().getMethod("createBond", (Class[]) null);
      m.invoke(device, (Object[]) null);
    } catch (Exception ex) {
      Util.LOG(ex.getMessage());
    }
  }

  static void unpairDevice(BluetoothDevice device) {
    try {
      // Works the same way as pairDevice, but for removeBond.
      Method m = device.getClass().getMethod("removeBond", (Class[]) null);
      m.invoke(device, (Object[]) null);
    } catch (Exception ex) {
      Util.LOG(ex.getMessage());
    }
  }
}
