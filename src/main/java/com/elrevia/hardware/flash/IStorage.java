/*
 * Abstracts a storage device that offers open and close, identity values, raw flash access by
 * address, and a handle-based file API. AdministrativeInfo treats -1 from openFile, read and write
 * as failure.
 */
package com.elrevia.hardware.flash;

import java.security.Key;

public interface IStorage
{
	public boolean open();
	
	public boolean close();
	
	public void setConnection(Object... params);
	
	public String getDeviceId();
	
	public String getSerialNumber();
	
	public boolean setDeviceId(byte[] value);
	
	public boolean setSerialNumber(byte[] value);
		
	public int readFlash(int address, byte[] data, int nbytes);
	
	public int writeFlash(int address, byte[] data, int nbytes);
	
	public boolean exists(String filename);
	
	/**
	 * writeModel selects write access; AdministrativeInfo passes true when saving and false when
	 * loading.
	 */
	public int openFile(String filename, boolean writeModel);
	
	public boolean closeFile(int handle);
	
	public int getFileSize(int handle);
	
	/**
	 * The encrypted flag is passed per call; AdministrativeInfo reads its settings file with
	 * false.
	 */
	public int read(int handle, byte[] data, boolean encrypted);
	
	public int read(int handle, byte[] data, int nbytes, boolean encrypted);
	
	public int write(int handle, byte[] data);
	
	public int write(int handle, byte[] data, int offset, int nbytes);
	
	public void deleteFile(String filename);
	
	public Key getKey();
}
