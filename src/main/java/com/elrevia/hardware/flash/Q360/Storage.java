/*
 * Implements IStorage with plain files in the app's external files directory. Each opened stream
 * is kept in a map from an int handle to a StreamInfo, and the read, write, size and close methods
 * find their stream by that handle. Callers call openFile, use the returned handle, then call
 * closeFile; close() closes every tracked stream and empties the map. readFile and writeFile do
 * open, transfer and close in one call and back the key, serial number and device id accessors,
 * whose getters return fixed strings when their file is absent.
 */
package com.elrevia.hardware.flash.Q360;

import android.content.Context;
import android.util.Log;

import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.algorithm.Cipher.RSACipher;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

public final class Storage implements IStorage {

	/**
	 * Records which stream type the handle holds, so getFileSize can cast to FileOutputStream when
	 * isForWrite is true and to FileInputStream otherwise.
	 */
	private class StreamInfo {
		private boolean isForWrite = false;
		private Closeable stream = null;

		public StreamInfo(boolean isForWrite, Closeable object) {
			this.isForWrite = isForWrite;
			this.stream = object;
		}
	}

	/**
	 * Handle table. openFile adds entries. closeFile closes a stream but keeps its entry, so the
	 * handle stays taken until close() clears the map.
	 */
	private Map<Integer, StreamInfo> map = new HashMap<>();
	private String defalutKey = "default.dat";
	private String serial = "serial.dat";
	private String deviceId = "deviceId.dat";
	private String rootPath = null;

	public Storage(Context context) {

		// rootPath ends with a separator, so a name is appended directly: "serial.dat" becomes
		// rootPath + "serial.dat".
		this.rootPath = context.getApplicationContext().getExternalFilesDir("").getAbsoluteFile() + File.separator;

		new File(rootPath).mkdirs();
	}

	@Override
	public boolean open() {
		File path = new File(rootPath);
		path.mkdirs();
		return true;
	}

	@Override
	public boolean exists(String name) {
		File fp;
		fp = new File(this.rootPath + name);
		return fp.exists();
	}

	@Override
	public int openFile(String name, boolean boWrite) {
		int fpHandle = -1;
		try {
			// The handle starts at the current time in milliseconds, truncated to int, skipping handles in use.
			fpHandle = (int) System.currentTimeMillis();
			while (map.containsKey(fpHandle)) {
				fpHandle++;
			}

			// FileOutputStream created from a path truncates an existing file, so write mode
			// always replaces the whole file.
			if (boWrite) {
				map.put(fpHandle, new StreamInfo(boWrite,
						new FileOutputStream(this.rootPath + name)));
			} else {
				map.put(fpHandle, new StreamInfo(boWrite, new FileInputStream(
						rootPath + name)));
			}
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			fpHandle = -1;
		}

		return fpHandle;
	}

	@Override
	public boolean close() {
		boolean ret = true;

		// A failed close is logged and the loop goes on, so every stream gets a close attempt; the
		// method still returns true.
		for (StreamInfo e : map.values()) {
			try {
				e.stream.close();
				;
			} catch (Exception e1) {
				Log.i("jsmith", e1.getMessage(), e1);
			}
		}

		map.clear();

		return ret;
	}

	@Override
	public boolean closeFile(int fp) {
		boolean ret = true;

		try {
			// An unknown handle such as -1 makes map.get return null, and the resulting exception
			// is caught and turned into false.
			map.get(fp).stream.close();
			;
		} catch (Exception e1) {
			Log.i("jsmith", e1.getMessage(), e1);
			ret = false;
		}

		return ret;
	}

	@Override
	public int read(int fp, byte[] output, boolean isSecureOrEncrypt) {
		int ret = -1;
		try {
			// Returns the byte count read, or -1 at end of stream. It also returns -1 for an
			// unknown handle, or a write handle that fails the FileInputStream cast.
			ret = ((FileInputStream) map.get(fp).stream).read(output);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			ret = -1;
		}
		return ret;
	}

	@Override
	public int read(int fp, byte[] output, int len, boolean isSecureOrEncrypt) {
		int ret = -1;
		try {
			// Reads at most len bytes into output, always starting at index 0.
			ret = ((FileInputStream) map.get(fp).stream).read(output, 0, len);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			ret = -1;
		}
		return ret;
	}

	@Override
	public int write(int fp, byte[] inData) {
		// Returns 0 on success and -1 on any failure, including a handle opened for reading.
		int ret = 0;
		try {
			((FileOutputStream) map.get(fp).stream).write(inData);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			ret = -1;
		}
		return ret;
	}

	@Override
	public int write(int fp, byte[] inData, int offset, int len) {
		int ret = 0;
		try {
			((FileOutputStream) map.get(fp).stream).write(inData, offset, len);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			ret = -1;
		}
		return ret;
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory; only the final
	 * delete of fp decides the result.
	 */
	private boolean deleteDirectory(File fp) {
		if (fp.exists()) {
			File[] files = fp.listFiles();
			if (null != files) {
				for (int cntr = 0; cntr < files.length; cntr++) {
					if (files[cntr].isDirectory()) {
						deleteDirectory(files[cntr]);
					} else {
						files[cntr].delete();
					}
				}
			}
		}
		return (fp.delete());
	}

	private int format() {
		int ret = -1;

		if (open()) {
			File file = new File(rootPath);
			deleteDirectory(file);
			close();
		}

		return ret;
	}

	@Override
	public int getFileSize(int fpHandle) {
		int size = -1;

		try {
			if (map.get(fpHandle).isForWrite) {
				// The channel size is a long, and the int cast keeps only its low 32 bits.
				size = (int) ((FileOutputStream) map.get(fpHandle).stream).getChannel().size();
			} else {
				size = (int) ((FileInputStream) map.get(fpHandle).stream).getChannel().size();
			}
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			size = -1;
		}

		return size;
	}

	@Override
	public void deleteFile(String name) {
		File file = new File(rootPath + name);
		file.delete();
	}

	@Override
	public Key getKey() {
		RSACipher cipher;
		Key key = null;
		try {
			cipher = new RSACipher();
			// Reads the whole defalutKey file and returns only the private half of the pair; any
			// exception yields null.
			KeyPair pair = cipher.toKeyPair(readFile(defalutKey));
			key = pair.getPrivate();
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
		}

		return key;
	}

	private byte[] readFile(String name) {

		int handle = 0;
		byte[] pData = null;

		try {
			handle = openFile(name, false);
			// If openFile failed, the handle is -1 and getFileSize returns -1. new byte[-1] then
			// throws, which is caught and yields null, and closeFile(-1) only returns false.
			pData = new byte[getFileSize(handle)];
			read(handle, pData, false);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			pData = null;
		} finally {
			closeFile(handle);
		}

		return pData;
	}

	@Override
	public boolean setSerialNumber(byte[] data) {
		boolean isSuccess = false;

		try {
			isSuccess = writeFile(serial, data);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
		}

		return isSuccess;
	}

	public boolean writeFile(String name, byte[] data) {
		boolean isSuccess = true;
		int handle = 0;

		try {
			handle = openFile(name, true);
			// A failed open gives handle -1, so write fails on the missing entry and the result is
			// false.
			if (-1 == write(handle, data)) {
				isSuccess = false;
			}
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
			isSuccess = false;
		} finally {
			closeFile(handle);
		}

		return isSuccess;
	}

	@Override
	public String getSerialNumber() {
		String strSerialNumber = null;
		try {
			// new String uses the platform default charset. If readFile returns null the
			// constructor throws, and the method returns null.
			if (exists(serial))
				strSerialNumber = new String(readFile(serial));
			else
				strSerialNumber = "20130619132144955BVQ";
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
		}
		return strSerialNumber;
	}

	@Override
	public int readFlash(int sector, byte[] value, int value2) {
		return -1;
	}

	@Override
	public int writeFlash(int sector, byte[] value, int value2) {
		return -1;
	}

	@Override
	public void setConnection(Object... args) {

	}

	@Override
	public boolean setDeviceId(byte[] data) {
		boolean isSuccess = false;
		try {
			isSuccess = writeFile(deviceId, data);
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
		}

		return isSuccess;
	}

	@Override
	public String getDeviceId() {
		String strDeviceId = null;
		try {
			if (exists(deviceId))
				strDeviceId = new String(readFile(deviceId));
			else
				strDeviceId = "1234567890abcdeabcde1234567890abcdeabcde";
		} catch (Exception e) {
			Log.i("jsmith", e.getMessage(), e);
		}
		return strDeviceId;
	}
}
