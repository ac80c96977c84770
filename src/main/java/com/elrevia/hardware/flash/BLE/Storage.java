/*
 * Implements IStorage with fixed results and no side effects: every boolean method returns false,
 * every int method returns 0, the key, serial number and device id getters return null, and
 * deleteFile and setConnection do nothing.
 */
package com.elrevia.hardware.flash.BLE;

import android.content.Context;

import com.elrevia.hardware.flash.IStorage;

import java.security.Key;

public final class Storage implements IStorage {
	private Context context;

	public Storage(Context context) {
		this.context = context;
	}
	@Override
	public boolean open() {
		return false;
	}
	@Override
	public boolean exists(String filename) {
		return false;
	}
	@Override
	public int openFile(String filename, boolean forWrite) {
		return 0;
	}
	@Override
	public boolean close() {
		return false;
	}
	@Override
	public boolean closeFile(int fpHandle) {
		return false;
	}
	@Override
	public int read(int fpHandle, byte[] buffer, boolean fastRead) {
		return 0;
	}
	@Override
	public int read(int fpHandle, byte[] buffer, int bytes, boolean fastRead) {
		return 0;
	}
	@Override
	public int write(int fpHandle, byte[] buffer) {
		return 0;
	}
	@Override
	public int write(int fpHandle, byte[] buffer, int offset, int size) {
		return 0;
	}
	@Override
	public int getFileSize(int fpHandle) {
		return 0;
	}
	@Override
	public void deleteFile(String filename) {
	}
	@Override
	public void setConnection(Object... args) {
	}
	@Override
	public Key getKey() {
		return null;
	}
	@Override
	public boolean setSerialNumber(byte[] serialNumber) {
		return false;
	}
	@Override
	public String getSerialNumber() {
		return null;
	}
	@Override
	public boolean setDeviceId(byte[] deviceId) {
		return false;
	}
	@Override
	public String getDeviceId() {
		return null;
	}

	@Override
	public int writeFlash(int sector, byte[] buffer, int size) {
		return 0;
	}
	@Override
	public int readFlash(int sector, byte[] buffer, int size) {
		return 0;
	}
}
