/*
 * Maps a small file table, stored at flash address 0, onto an SPI flash chip through one static
 * MX25LSPIFlash controller. open() opens the controller and loads the table. openFile() looks up a
 * descriptor and, when writing, queues an erase of two 4096-byte blocks on the thread pool. The
 * write methods wait for that erase, send the data and mark the table dirty, and close() rewrites
 * the table only when it is dirty before closing the controller. The serial number and device id
 * sit in duplicated copies outside the table, and readFlash/writeFlash address the chip directly.
 */
package com.elrevia.hardware.flash.FPC1080;

import android.content.Context;
import android.util.Log;

import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.concurrent.ThreadPool;
import com.elrevia.software.filesystem.FileDescriptionTable;

import java.security.Key;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class Storage implements IStorage {
	/**
	 * Static and created by the first constructor only, so every Storage instance shares one
	 * controller and the table from the most recent successful open().
	 */
	private static MX25LSPIFlash _spiFlashControl;
	private static FileDescriptionTable _fsTable;
	/**
	 * Set only by openFile in write mode; both write methods block on it, so a write must follow
	 * an openFile(..., true).
	 */
	private Future<Boolean> _eraseSectorTask;
	/**
	 * Set by the write methods and deleteFile, and cleared by close() once it has tried to rewrite
	 * the table.
	 */
	boolean _refreshFileDescriptionTable;
	
	public Storage(Context context) {
		if(_spiFlashControl == null)
			_spiFlashControl = new MX25LSPIFlash(context);
	}
	
	/**
	 * Loads 8192 bytes from address 0 into a fresh table; on a negative status or an exception it
	 * returns false and leaves the previous table in place.
	 */
	private boolean readMBR(){
		boolean done = false;
		try{
			byte[] buf = new byte[8192];
			if(_spiFlashControl.SPI_GetBytes(0, buf, true) >= 0){
				_fsTable = new FileDescriptionTable();
				_fsTable.readFromBuffer(buf, 1);
				done = true;
			}
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return done;
	}
	
	private int writeMBR(){
		int status = -1;
		try {
			byte[] buf = _fsTable.toByteArray();
			// Flash programming can only clear bits, so the table's sector is erased before it is
			// rewritten.
			_spiFlashControl.SPI_SectorErase(0);
			status = _spiFlashControl.SPI_SendBytes(0, buf, buf.length);
		} catch (Exception e) {
			Log.i("devlog", e.getMessage(), e);
		}
		return status;
	}

	@Override
	public boolean open() {
		boolean done = false;
		// The controller is closed on both failure paths, so a failed open() leaves nothing open.
		if (!_spiFlashControl.MX25L_Open()){
			_spiFlashControl.MX25L_Close();
			return done;
		}
		done = readMBR();
		if (!done)
			_spiFlashControl.MX25L_Close();
		return done;
	}
	
	@Override
	public boolean exists(String filename){
		return _fsTable.exists(filename);
	}

	@Override
	public int openFile(final String filename, boolean write) {
		final FileDescriptionTable.FileDescriptor fileDescriptor = _fsTable.getFileDescriptor(filename);
		if(fileDescriptor == null){
			return -1;
		}
		if(write){
			_eraseSectorTask = ThreadPool._pool.submit(new Callable<Boolean>(){
					@Override
					public Boolean call(){
						boolean done = false;
						try {
							_spiFlashControl.SPI_SectorErase(fileDescriptor._offset);
							_spiFlashControl.SPI_SectorErase(fileDescriptor._offset+4096);
							done = true;
						} catch (Exception e) {
							Log.i("devlog", e.getMessage(), e);
						}
						return done;
					}
			});
		}
		fileDescriptor._filename = filename;
		return fileDescriptor._index;
	}

	@Override
	public boolean close() {
		boolean done = true;
		if(_refreshFileDescriptionTable) {
			// A status of 0 from SPI_SendBytes counts as failure here, like a negative one.
			done = writeMBR() > 0;
			_refreshFileDescriptionTable = false;
		}
		// The controller is closed even when the table write failed.
		return _spiFlashControl.MX25L_Close() && done;
	}

	@Override
	public boolean closeFile(int fd){
		// Marks the entry valid by setting both magic numbers, which deleteFile clears; the dirty
		// flag is not set here, so these values reach flash only if a write or delete in the same
		// session set it.
		FileDescriptionTable.FileDescriptor fileDescriptor = _fsTable.getByIndex(fd);
		if(fileDescriptor == null){
			return false;
		}
		fileDescriptor._magic1 = FileDescriptionTable.MAGIC_NUMBER1;
		fileDescriptor._magic2 = FileDescriptionTable.MAGIC_NUMBER2;
		return true;
	}
	
	@Override
	public int read(int fd, byte[] buf, boolean checkStatus) {
		int bytes = -1;
		try{
			FileDescriptionTable.FileDescriptor fileDescriptor = _fsTable.getByIndex(fd);
			bytes = _spiFlashControl.SPI_GetBytes(fileDescriptor._offset, buf, checkStatus);
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return bytes;
	}
	
	@Override
	public int read(int fd, byte[] buf, int size, boolean checkStatus) {
		int bytes = -1;
		try{
			FileDescriptionTable.FileDescriptor fileDescriptor = _fsTable.getByIndex(fd);
			bytes = _spiFlashControl.SPI_GetBytes(fileDescriptor._offset, buf, size, checkStatus);
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return bytes;
	}
	
	@Override
	public int write(final int fd, final byte[] data) {
		// 8192 bytes is the size of the two blocks erased by openFile; for example, 9000 bytes
		// returns -1 before any state changes.
		if(data.length > 8192)
			return -1;
		_refreshFileDescriptionTable = true;
		final FileDescriptionTable.FileDescriptor fileDescriptor = _fsTable.getByIndex(fd);
		// The size is recorded in the table before the data is sent, so it changes even when the
		// send fails.
		final int filelength = fileDescriptor._fileSize = data.length;
		int status = -1;
		try {
			// get() blocks until the background erase finishes; an erase that failed aborts the
			// write with -1.
			if(!_eraseSectorTask.get().booleanValue())
				return status;
			status = _spiFlashControl.SPI_SendBytes(fileDescriptor._offset, data, filelength);
		} catch (Exception e) {
			Log.i("devlog", e.getMessage(), e);
		}

		// Callers test for -1; SPI_SendBytes fails with other negative codes.
		return status < 0 ? -1 : status;
	}
	
	@Override
	public int write(int fd, byte[] data, int fileOffset, int filelength) {
		int size = filelength;
		if(size > 8192)
			return -1;
		_refreshFileDescriptionTable = true;
		final FileDescriptionTable.FileDescriptor fileDescriptor = _fsTable.getByIndex(fd);
		final int offset = fileDescriptor._offset;
		fileDescriptor._fileSize = filelength;
		int status = -1;
		try {
			if(!_eraseSectorTask.get().booleanValue())
				return status;
			// Sends data[fileOffset, fileOffset+filelength) to the start of the file; for example,
			// fileOffset 100 and filelength 50 send bytes 100 to 149.
			data = Arrays.copyOfRange(data, fileOffset, fileOffset+size);
			status = _spiFlashControl.SPI_SendBytes(offset, data, data.length);
		} catch (Exception e) {
			Log.i("devlog", e.getMessage(), e);
		}

		// Callers test for -1; SPI_SendBytes fails with other negative codes.
		return status < 0 ? -1 : status;
	}
	
	private int format(){
		
		if (!open())
			return -1;
		
		if (_spiFlashControl != null)
		{
			try {
				// Erases the whole chip, including the file table at address 0.
				_spiFlashControl.SPI_Chip_Erase();
			} catch (Exception e) {
				Log.i("devlog", e.getMessage(), e);
				return -1;
			}
		}

        close();
		
		return -1;
	}
	
	@Override
	public int getFileSize(int fd){
		// Reads the size from the in-memory table, not from flash.
		return _fsTable.getByIndex(fd)._fileSize;
	}
	
	@Override
	public void deleteFile(String filename) {
		final FileDescriptionTable.FileDescriptor fd = _fsTable.getFileDescriptor(filename);
		if(fd != null){
			_refreshFileDescriptionTable = true;
			fd._magic1 = 0;
			fd._magic2 = 0;
		}
	}
	
	@Override
	public void setConnection(Object...arg0) {
	}
	@Override
	public Key getKey() {
		// Comes from the table loaded by open(), so open() must succeed first.
		return _fsTable._key;
	}
	
	// The serial number is kept in two sectors; it is only valid when both copies match.
	@Override
	public boolean setSerialNumber(byte[] serialNumber){
		boolean done = false;
		try{
			// Both sectors are erased before either copy is written.
			_spiFlashControl.SPI_SectorErase(0xE0000);
			_spiFlashControl.SPI_SectorErase(0xF0000);
			int status1 = _spiFlashControl.SPI_SendBytes(0xE0000, serialNumber, serialNumber.length);
			// The second copy is written only if the first write did not return -1, and only -1
			// counts as failure.
			done = status1 != -1 && _spiFlashControl.SPI_SendBytes(0xF0000, serialNumber, serialNumber.length) != -1;
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return done;
	}
	
	@Override
	public String getSerialNumber(){
		String serialNumber = null;
		try{
			byte []buf1 = new byte[20];
			byte []buf2 = new byte[20];
			int status1 = _spiFlashControl.SPI_GetBytes(0xE0000, buf1, false);
			if(status1 == -1 || _spiFlashControl.SPI_GetBytes(0xF0000, buf2, false) == -1)
				return null;
			if(Arrays.equals(buf1, buf2)){
				serialNumber = new String(buf1);
			}
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return serialNumber;
	}
	
	@Override
	public boolean setDeviceId(byte[] deviceId) {
		boolean done = false;
		try{
			_spiFlashControl.SPI_SectorErase(0xE2000);
			_spiFlashControl.SPI_SectorErase(0xF2000);
			int status1 = _spiFlashControl.SPI_SendBytes(0xE2000, deviceId, deviceId.length);
			done = status1 != -1 && _spiFlashControl.SPI_SendBytes(0xF2000, deviceId, deviceId.length) != -1;
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return done;
	}
	@Override
	public String getDeviceId() {
		String deviceId = null;
		try{
			// Device ids are compared as 40-byte copies.
			byte []buf1 = new byte[40];
			byte []buf2 = new byte[40];
			int status1 = _spiFlashControl.SPI_GetBytes(0xE2000, buf1, false);
			if(status1 == -1 || _spiFlashControl.SPI_GetBytes(0xF2000, buf2, false) == -1)
				return null;
			if(Arrays.equals(buf1, buf2)){
				deviceId = new String(buf1);
			}
		} catch(Exception e){
			Log.i("devlog", e.getMessage(), e);
		}
		return deviceId;
	}
	
	@Override
	public int writeFlash(int fileByteOffset, byte[] inBuffer, int byteToWrite) {
		int status = byteToWrite;
		try{
			_spiFlashControl.SPI_SectorErase(fileByteOffset);
			int success = _spiFlashControl.SPI_SendBytes(fileByteOffset, inBuffer, byteToWrite);
			if(success == -1){
				status = -1;
			}
		}catch(Exception e){
			Log.i("[FQ][DEBUG]", e.getMessage(),e);
			status = -1;
		}
		return status;
	}
	@Override
	public int readFlash(int fileByteOffset, byte[] outBuffer, int byteToRead) {
		int status = byteToRead;
		try{
			int success = _spiFlashControl.SPI_GetBytes(fileByteOffset, outBuffer, byteToRead, false);
			if(success == -1){
				status = -1;
			}
		}catch(Exception e){
			Log.i("[FQ][DEBUG]", e.getMessage(),e);
			status = -1;
		}
		return status;
	}
}
