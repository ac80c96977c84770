/*
 * Runs one classic Bluetooth socket connection to a QBioPass on an executor thread. run opens the
 * socket with Config.uuid, fires onConnectioned with a DelegatedDevice that wraps this pool, then
 * blocks in receive. receive rebuilds frames through RecvDataProcess and fires onReceive or
 * onError. A watcher thread polls the link once a second. close is the single place that removes
 * the address from the shared map and fires onDisConnection, and it acts only once per socket.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.DelegatedDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public class BTConnectionPool extends ConcreteSubject implements IConnectionPool {

  private Context context;
  private QBioPass bioPass;

  private OutputStream outputStream;
  private InputStream inputStream;
  private BluetoothSocket clientSocket;

  private Map<String, BluetoothDevice> foundDevice;
  private Map<String, DeviceInfo> connectedPools;

  /**
   * Polls once a second. An interrupt from close breaks the sleep, and the exception clears the
   * interrupt flag. isConnected then sees the nulled socket, so close runs again as a no-op and
   * the loop ends.
   */
  private Thread checkConnectionThread = new Thread(new Runnable() {
    @Override
    public void run() {
      while (true) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        if (!isConnected()) {
          close();
          break;
        }

        if (Thread.interrupted()) {
          close();
          break;
        }
      }
    }
  });

  public BTConnectionPool(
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

  @Override
  public boolean isConnected() {
    // Reads the field once so that a close between the null check and the isConnected call cannot
    // cause trouble.
    BluetoothSocket socket = clientSocket;
    return socket != null && socket.isConnected();
  }

  private void receive() {
    Util.LOG("receive");
    // Started only once the streams exist; run calls receive a single time.
    checkConnectionThread.start();

    byte[] buf = new byte[1024];
    RecvDataProcess recvData = new RecvDataProcess();

    while (true) {
      int len = -1;
      try {
        len = inputStream.read(buf, 0, buf.length);
        if (len > 0) {
          // Reads can split or merge frames, so RecvDataProcess collects the bytes. A 20-byte
          // read, for example, passes a 20-byte copy.
          recvData.process(Arrays.copyOf(buf, len));
        }
        Util.LOG("len = " + len);

        // A signature error is checked before completion. Either outcome clears the buffer for the
        // next frame.
        if (recvData.isSignatureError()) {
          Util.LOG("notify isSignatureError =>onProtocolError");
          this.notify(DataReceiverListener.Listener.onError, ErrorCode.ProtocolError);
          recvData.clear();
        } else if (recvData.isFinish()) {
          Util.LOG("notify finish");
          this.notify(DataReceiverListener.Listener.onReceive, recvData.getBytes());
          recvData.clear();
        }

        // Thread.interrupted reads and clears the flag of the executor thread running this loop.
        if (Thread.interrupted()) {
          this.close();
          break;
        }
      } catch (IOException e) {
        // An IOException leaves len at -1, so the finally block closes and ends the loop.
        Util.LOG(e.getLocalizedMessage());
      } finally {
        // End of stream or failed read closes the connection
        if (len == -1) {
          this.close();
          break;
        }
      }
    }
  }

  @Override
  public void run() {

    try {
      clientSocket = bioPass.createSocket(Config.uuid);
      Util.LOG("connect bioPass = " + bioPass.getName() + " ...");
      clientSocket.connect();
      Util.LOG("conected bioPass = " + bioPass.getName());
      Util.LOG("btSocket.isConnected() = " + clientSocket.isConnected());

      inputStream = clientSocket.getInputStream();
      outputStream = clientSocket.getOutputStream();
      IFingerprintDevice device = new DelegatedDevice(context, this);

      this.notify(ConnectionListener.Listener.onConnectioned, device);

      // Blocks until the connection ends.
      receive();

      // Reached only after the loop ends. Removing the address lets the next discovery report the
      // device as new.
      foundDevice.remove(bioPass.getAddress());
    } catch (Exception e) {
      Util.LOG(e);
      // Removed here because close only removes the entry when a socket exists, and createSocket
      // may have thrown before one was assigned.
      connectedPools.remove(bioPass.getAddress());
      close();
    }
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  @Override
  public boolean write(byte[] data) {
    // Returns false only when the write throws an IOException.
    boolean isSuccess = true;
    try {
      outputStream.write(data);
    } catch (IOException e) {
      Util.LOG(e);
      isSuccess = false;
    }
    return isSuccess;
  }

  @Override
  public void close() {
    try {
      Util.LOG("close");
      BluetoothSocket socket;
      // The swap under the lock means only one caller gets the socket, so the removal and
      // onDisConnection happen at most once.
      synchronized (this) {
        socket = clientSocket;
        clientSocket = null;
      }
      if (socket != null) {
        try {
          socket.close();
        } finally {
          checkConnectionThread.interrupt();
          connectedPools.remove(bioPass.getAddress());
          Util.LOG("notify => onDisConnection");
          this.notify(ConnectionListener.Listener.onDisConnection);
        }
      }
    } catch (IOException e) {
      Util.LOG("" + e.getLocalizedMessage());
    }
  }
}
