/*
 * Holds administrative settings: a password, identities, and a list of uploaded seed finger
 * numbers. The object is persisted whole as "setting.dat" through an IStorage, using Java
 * serialization. read restores it and write stores it, and each opens and closes its own file
 * handle.
 */
package com.elrevia.hardware.flash;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class AdministrativeInfo implements Serializable {
	public String _password;
	public List<String> _identities = new ArrayList<String>();
	/**
	 * Field initializers do not run during deserialization, so the methods below rebuild this list
	 * whenever it is null.
	 */
	private List<Integer> _uploadedSeeds = new ArrayList<Integer>();
	
	/**
	 * 增加待上傳Seed列表
	 */
	public AdministrativeInfo addUploadedSeed(int... fingerNo) {
		if(_uploadedSeeds == null) {
			_uploadedSeeds = new ArrayList<Integer>();
		}
		
		for(int d : fingerNo) {
			// Duplicates are skipped and insertion order is kept. For example, adding 2, 3, 2 to
			// [3] gives [3, 2].
			if(!_uploadedSeeds.contains(d)) {
				_uploadedSeeds.add(d);
			}
		}
		
		return this;
	}
	
	/**
	 * 移除待上傳Seed列表
	 */
	public AdministrativeInfo removeUploadedSeed(int... fingerNoArray) {
		if(_uploadedSeeds == null) {
			return this;
		}
		
		for(int fingerNo : fingerNoArray) {
			if(_uploadedSeeds.contains(fingerNo)) {
				// The element is removed by its position, because remove(int) on a List<Integer>
				// treats the argument as an index. Removing only the first occurrence is enough,
				// since add keeps the values unique.
				int index = _uploadedSeeds.indexOf(fingerNo);
				if(index >= 0) {
					_uploadedSeeds.remove(index);
				}
			}
		}
		
		return this;
	}
	
	public Integer[] getUploadedSeeds() {
		if(_uploadedSeeds == null) {
			_uploadedSeeds = new ArrayList<Integer>();
		}
		
		// Returns a new array, so changing it does not change the stored list.
		return _uploadedSeeds.toArray(new Integer[0]);
	}
	
	/**
	 * Read adminstrative settings.
	 */
	public static AdministrativeInfo read(IStorage storage) {
		AdministrativeInfo result = null;
		int fileHandle = -1;
		
		try {
			// check if file exists
			if(!storage.exists("setting.dat")) {
				return new AdministrativeInfo();
			}
			
			// open file
			fileHandle = storage.openFile("setting.dat", false);
			if(fileHandle == -1)
				return null;
			
			// get file length
			int length = storage.getFileSize(fileHandle);
			
			// read file into memory
			byte[] buffer = new byte[length];
			if(storage.read(fileHandle, buffer, false) == -1)
				return null;
			
			// get codables
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
			ObjectInputStream ois = new ObjectInputStream(bis);
			result = (AdministrativeInfo)ois.readObject();
		}
		catch(InvalidClassException ex) {
			Log.i("flashdebug", ex.getMessage(), ex);
			result = new AdministrativeInfo();
		}
		catch(ClassNotFoundException ex) {
			Log.i("flashdebug", ex.getMessage(), ex);
			storage.deleteFile("setting.dat");
			result = new AdministrativeInfo();
		}
		catch(StreamCorruptedException ex) {
			Log.i("flashdebug", ex.getMessage(), ex);
			storage.deleteFile("setting.dat");
			result = new AdministrativeInfo();
		}
		catch(Exception ex) {
			Log.i("flashdebug", ex.getMessage(), ex);
			result = null;
		}
		finally {
			// Runs on every path, including early returns, and passes -1 when opening never
			// succeeded.
			storage.closeFile(fileHandle);
		}
		
		return result;		
	}
	
	/***
	 * Write adminstrative settings.
	 */
	public static boolean write(IStorage storage, AdministrativeInfo administrativeInfo) {
		if(administrativeInfo == null) {
			return false;
		}
		
		int fileHandle = -1;
		
		try {
			// open file
			fileHandle = storage.openFile("setting.dat", true);
			if(fileHandle == -1)
				return false;
			
			// serialize
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(administrativeInfo);
			oos.flush();
			
			// write
			if(storage.write(fileHandle, bos.toByteArray()) == -1)
				return false;
		}
		catch(Exception ex) {
			Log.i("flashdebug", ex.getMessage(), ex);
			return false;
		}
		finally {
			storage.closeFile(fileHandle);
		}
		
		return true;
	}
}
