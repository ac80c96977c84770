package com.elrevia.hardware.fingerprint.BLE;

import android.util.Log;

/**
 * Logging and the byte helpers of the BioPass frames. Numbers go on the wire little-endian, so
 * Command.WRITE_SIGNATURE comes out as "USBC" and Command.READ_SIGNATURE as "USBS".
 */
public final class Util {

  private static final String TAG = "BLE";

  public static void LOG(Object obj) {
    if (obj instanceof Throwable) {
      Throwable e = (Throwable) obj;
      Log.e(TAG, "" + e.getMessage(), e);
    } else {
      StackTraceElement ste = new Exception().getStackTrace()[1];
      Log.d(TAG, "[" + ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + "] " + obj);
    }
  }

  /**
   * Four bytes, lowest first.
   */
  public static byte[] int2byte(int value) {
    return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
  }

  /**
   * Reads up to four bytes, lowest first, each as unsigned.
   */
  public static int byte2int(byte[] bytes) {
    int value = 0;
    for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
      value = (value << 8) | (bytes[i] & 0xFF);
    }
    return value;
  }

  /**
   * Hex for the logs, e.g. "55 53 42 43".
   */
  public static String byte2string(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(String.format("%02X", b & 0xFF));
    }
    return sb.toString();
  }

  public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }
}
