package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.elrevia.hardware.fingerprint.DelegatedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link to a QBioPass. Requests are written to characteristic fff1 of service fff0;
 * replies arrive as notifications of fff2 and fff3 and are joined by RecvDataProcess. run() only
 * starts the connection, the outcome reaches the listeners through the GATT callback.
 */
class LEConnectionPool extends ConcreteSubject implements IConnectionPool {

  /**
   * Client characteristic configuration descriptor, written to turn notifications on.
   */
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private Context context;
  private QBioPass bioPass;

  private Map<String, BluetoothDevice> foundDevice;
  private Map<String, DeviceInfo> connectedPools;

  private volatile BluetoothGatt gatt;
  private BluetoothGattCharacteristic writeCharacteristic;
  private List<BluetoothGattCharacteristic> notifyQueue = new ArrayList<>();
  private volatile boolean connected = false;
  private RecvDataProcess recvData = new RecvDataProcess();

  public LEConnectionPool(
      Context context,
      QBioPass bioPass,
      Map<String, DeviceInfo> connectedPools,
      Map<String, BluetoothDevice> foundDevice
  ) {
    this.context = context;
    this.bioPass = bioPass;
    this.connectedPools = connectedPools;
    this.foundDevice = foundDevice;
  }

  private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      Util.LOG("status = " + status + ", newState = " + newState);
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        // The link may come up before connectGatt has returned in run().
        gatt = g;
        g.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
        close();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      BluetoothGattService service = g.getService(UUID.fromString(Config.SERVICE));
      if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
        writeCharacteristic = service.getCharacteristic(UUID.fromString(Config.WRITE_CHAR_SERVICE));
        notifyQueue.clear();
        addNotify(service.getCharacteristic(UUID.fromString(Config.READ_CHAR_SERVICE)));
        addNotify(service.getCharacteristic(UUID.fromString(Config.CALLBACK_SERVICE)));
      }

      if (writeCharacteristic == null || notifyQueue.isEmpty()) {
        Util.LOG("notify => GetGattServiceError");
        LEConnectionPool.this.notify(ConnectionListener.Listener.onError, ErrorCode.GetGattServiceError);
        close();
      } else {
        enableNextNotification(g);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      enableNextNotification(g);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
      receive(characteristic.getValue());
    }

    // From Android 13 the value comes as an argument, and only this form is called.
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
      receive(value);
    }
  };

  private void addNotify(BluetoothGattCharacteristic characteristic) {
    if (characteristic != null) {
      notifyQueue.add(characteristic);
    }
  }

  /**
   * One descriptor write at a time: the next starts from onDescriptorWrite. When all are done the
   * link counts as connected.
   */
  private void enableNextNotification(BluetoothGatt g) {
    if (notifyQueue.isEmpty()) {
      if (!connected && gatt != null) {
        connected = true;
        Util.LOG("conected bioPass = " + bioPass.getName());
        this.notify(ConnectionListener.Listener.onConnectioned, new DelegatedDevice(context, this));
      }
      return;
    }
    BluetoothGattCharacteristic characteristic = notifyQueue.remove(0);
    g.setCharacteristicNotification(characteristic, true);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
    if (descriptor == null) {
      enableNextNotification(g);
      return;
    }
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    if (!g.writeDescriptor(descriptor)) {
      enableNextNotification(g);
    }
  }

  /**
   * A signature error drops the partial reply and reports ProtocolError. A finished reply is
   * delivered whole, then the buffer resets.
   */
  private synchronized void receive(byte[] bytes) {
    Util.LOG("recv:" + Util.byte2string(bytes));
    recvData.process(bytes);
    if (recvData.isSignatureError()) {
      this.notify(DataReceiverListener.Listener.onError, ErrorCode.ProtocolError);
      recvData.clear();
    } else if (recvData.isFinish()) {
      this.notify(DataReceiverListener.Listener.onReceive, recvData.getBytes());
      recvData.clear();
    }
  }

  @Override
  public void run() {
    Util.LOG("connect bioPass = " + bioPass.getName() + " ...");
    BluetoothGatt g = null;
    try {
      g = bioPass.getBluetoothDevice().connectGatt(context, false, gattCallback);
    } catch (Exception e) {
      Util.LOG(e);
    }
    if (g != null) {
      gatt = g;
    } else {
      // A failed connect removes the map entry, so a later connectDevice starts fresh.
      connectedPools.remove(bioPass.getAddress());
      this.notify(ConnectionListener.Listener.onDisConnection);
    }
  }

  @Override
  public boolean write(byte[] data) {
    BluetoothGatt g = gatt;
    if (!connected || g == null) {
      return false;
    }
    writeCharacteristic.setValue(data);
    return g.writeCharacteristic(writeCharacteristic);
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public synchronized void close() {
    Util.LOG("close");
    // Only the call that still finds the link closes it, so onDisConnection fires once.
    if (gatt != null) {
      BluetoothGatt g = gatt;
      gatt = null;
      connected = false;
      g.disconnect();
      g.close();
      connectedPools.remove(bioPass.getAddress());
      foundDevice.remove(bioPass.getAddress());
      Util.LOG("notify => onDisConnection");
      this.notify(ConnectionListener.Listener.onDisConnection);
    }
  }
}
