/*
 * Abstract base for fingerprint devices that keeps enrolled-finger data, RSA key pairs, TOTP seeds
 * and administrative records in an IStorage. Most public methods wrap their work in a Callable and
 * pass it to runJobOnWorkerThread. That method takes a lock shared by every instance, runs the job
 * on a pool thread between openDevice/_storage.open and their closes, waits for the result, and
 * falls back to a default value on any failure. Finger data lives in fragment files "finger-N.i"
 * of at most 4096 bytes. storeTemplateIntoFlash writes them, getFingerData joins fragments 0 to 4,
 * and seeds, key pairs and templates are read back from that joined data.
 */
package com.elrevia.hardware.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.util.Log;

import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BLE.Util;
import com.elrevia.hardware.flash.AdministrativeInfo;
import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.algorithm.Cipher.AESCipher;
import com.elrevia.software.algorithm.Cipher.RSACipher;
import com.elrevia.software.algorithm.TOTP;
import com.elrevia.software.concurrent.ThreadPool;
import com.elrevia.software.utils.ZIP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class BaseDevice implements IFingerprintDevice 
{
	/**
	 * Static and created open, so every BaseDevice instance shares one gate and only one job runs
	 * at a time across all devices; lock closes it and unlock reopens it.
	 */
	private static ConditionVariable _locker = new ConditionVariable(true);
	protected Context _context;
	protected IStorage _storage;
	/**
	 * Recreated by recycleBitmaps as a 128x500 ALPHA_8 bitmap; _bitmap32 is the matching ARGB_8888
	 * one.
	 */
	protected Bitmap _bitmap;
	protected Bitmap _bitmap32;
	
	private DeviceType deviceType;
	
	public BaseDevice(Context context, IStorage storage, DeviceType deviceType)
	{
		_context = context;
		_storage = storage;
		this.deviceType = deviceType;
	}
	/**
	 * Reacts only to USB detach. It calls release and then unregisters itself, so each
	 * registerDeviceDetached call is matched by one unregistration.
	 */
	BroadcastReceiver _broadcastReceiver = new BroadcastReceiver()  
	{  
        public void onReceive(Context context,Intent intent)  
        {  
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))  
            {
            	release();
            	unregisterDeviceDetached();
            }  
        }  
    };       

	/**
	 * Must be called on the same _context whose unregisterReceiver later removes this receiver;
	 * unregistering a receiver that was never registered makes Android throw.
	 */
	protected void registerDeviceDetached()
	{	
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		_context.registerReceiver(_broadcastReceiver, intentFilter);	
	}
	
	protected void unregisterDeviceDetached()
	{
		_context.unregisterReceiver(_broadcastReceiver);
	}	
	
	/**
	 * Reads the administrative record, adds the finger numbers, and writes it back in one locked
	 * job, so no other job can run between the read and the write.
	 */
	public boolean addUploadedSeed(final int... fingerNoArray)
	{
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				AdministrativeInfo info = AdministrativeInfo.read(_storage).addUploadedSeed(fingerNoArray);
				return AdministrativeInfo.write(_storage, info);
			}	
		}, false);
	}
	
	public boolean removeUploadedSeed(final int... fingerNoArray)
	{
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				AdministrativeInfo info = AdministrativeInfo.read(_storage).removeUploadedSeed(fingerNoArray);
				return AdministrativeInfo.write(_storage, info);
			}	
		}, false);		
	}	
	
	/**
	 * Returns null when the device or storage fails to open, because null is the default result
	 * passed to the worker.
	 */
	public Integer[] getUploadedSeeds()
	{
		return runJobOnWorkerThread(new Callable<Integer[]>()
		{
			@Override
			public Integer[] call()
			{
				AdministrativeInfo info = AdministrativeInfo.read(_storage);
				return info.getUploadedSeeds();
			}	
		}, null);		
	}
	
	public boolean updateDefaultKey(final KeyPair keyPair)
	{
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// A null key pair gives false without touching storage.
				return keyPair != null && saveDefaultKey(_storage, keyPair);
			}	
		}, false);		
	}
	
	/**
	 * Returns false both when the file is absent and when deletion throws; true means deleteFile
	 * returned without an exception.
	 */
	public boolean delFile(final String fileName){
		
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{			
				boolean ret = false;
				try{
					boolean exists = _storage.exists(fileName);
					Log.i("ray", "exists = " + exists );
					if(exists == false) return false;
					
					_storage.deleteFile(fileName);
					Log.i("ray", "deleteFile" );
					ret = true;
				}
				catch(Exception e){
						Log.i("ray", ""+e.getLocalizedMessage());
						Log.i("ivanshih", e.getMessage(), e);
				}				
				return ret;
			}	
		}, false);		
		
	}
	
	
	public boolean writeFile(final String fileName, final byte[] buffer)
	{		
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{			
				boolean ret = false;
				try{
					// Opening with true is the mode this class uses for every write; a handle of
					// -1 means the open failed.
					int handle = _storage.openFile(fileName, true);
					if(handle == -1) return false;
					Log.i("ivanshih", "handle = " + handle );
					if(_storage.write(handle, buffer) == -1) return false;
					_storage.closeFile(handle);
					ret = true;
				}
				catch(Exception e){
						Log.i("ivanshih", e.getMessage(), e);
				}				
				return ret;
			}	
		}, false);		
	}
	
	/**
	 * A finger counts as enrolled when its first fragment "finger-i.0" exists, checked for fingers
	 * 0 to 4 in order. For example, fragments for fingers 1 and 3 give {1, 3}. The account
	 * arguments are not used.
	 */
	public int[] getEnrolledFingerNo(final Object... account)
	{
		return runJobOnWorkerThread(new Callable<int[]>()
		{
			@Override
			public int[] call()
			{
				List<Integer> fingerNoList = new ArrayList<Integer>();
				for(int i=0; i<5; ++i) 
				{
					String filename = "finger-" + i + ".0";
					if(_storage.exists(filename)) fingerNoList.add(i);
				}

				int[] fingerNoArray = new int[fingerNoList.size()];
				
				int i = 0;
				for(int fingerNo : fingerNoList) fingerNoArray[i++] = fingerNo;
				
				return fingerNoArray;
			}	
		}, null);
	}
	
	public byte[] getSeed(final int fingerNo)
	{
		return runJobOnWorkerThread(new Callable<byte[]>()
		{
			@Override
			public byte[] call()
			{
				byte[] seedFactor = getFingerData(_storage, fingerNo);
				// Empty data (no fragment 0) and null (read failure) both give null instead of a
				// seed.
				return seedFactor == null || seedFactor.length == 0 ? null : generateSeed(seedFactor);
			}	
		}, null);
	}
	
	public String getDeviceId() 
	{
		return runJobOnWorkerThread(new Callable<String>()
		{
			@Override
			public String call()
			{
		    	return _storage.getDeviceId();			
			}	
		}, null);		
	}
	
	public String getSerialNumber()
	{
		return runJobOnWorkerThread(new Callable<String>()
		{
			@Override
			public String call()
			{
		    	return _storage.getSerialNumber();			
			}	
		}, null);			
	}
	
	public boolean setSerialNumber(final String serialNumber) 
	{
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// getBytes uses the platform default charset; a null serialNumber throws inside
				// the job, which the worker turns into false.
				return _storage.setSerialNumber(serialNumber.getBytes());
			}
		}, false);		
	}
	
	
	public boolean setDeviceId(final String deviceId) 
	{
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return _storage.setDeviceId(deviceId.getBytes());
			}
		}, false);		
	}
	
	/**
	 * Expects an object stream holding two int-length-prefixed blocks, each decrypted with the
	 * storage key: an X.509 RSA public key, then a PKCS#8 private key. Any parse, decrypt or key
	 * error is logged and gives null.
	 */
	private KeyPair getKeyPairFromFingerData(byte[] fingerprintData) 
	{
		KeyPair oKeyPair = null;
    	
		try
		{	
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fingerprintData);
			ObjectInputStream objectStream = new ObjectInputStream(byteArrayInputStream);
			
			int sizeOfencodedPublicKey = objectStream.readInt();
			byte[] cipherEncodedPublicKey = new byte[sizeOfencodedPublicKey];
			objectStream.readFully(cipherEncodedPublicKey);
			
			Key key = _storage.getKey();
			
			// Without a storage key nothing can be decrypted, so it returns before reading the
			// private-key block.
			if(key == null) return null;
			
			byte[] encodedPublicKey = new AESCipher().decrypt(key, cipherEncodedPublicKey);
			
			int sizeOfencodedPrivateKey = objectStream.readInt();
			byte[] cipherEncodedPrivateKey = new byte[sizeOfencodedPrivateKey];
			objectStream.readFully(cipherEncodedPrivateKey);			
			
			byte[] encodedPrivateKey = new AESCipher().decrypt(key, cipherEncodedPrivateKey);			
			
			objectStream.close();
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
			PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
			
		    oKeyPair = new KeyPair(publicKey, privateKey);	
		}
		catch(Exception e)
		{
			Log.i("ivanshih", e.getMessage(), e);
		}
		
		return oKeyPair;		
	}
	
	/**
	 * Reads the whole of "default.dat" in one read sized by getFileSize and decodes it with
	 * getKeyPairFromFingerData; a missing file or a failed read gives null.
	 */
	public KeyPair getDefaultKey()
	{
		return runJobOnWorkerThread(new Callable<KeyPair>()
		{
			@Override
			public KeyPair call()
			{
		        final String filename = "default.dat";
		        
		    	int handle = -1;
		    	
		    	try
		    	{
		    		handle = _storage.openFile(filename, false);
		    	
		    		if(handle == -1) return null;
		    		
		    		final int fileSize = _storage.getFileSize(handle);
			        byte[] fingerprintData = new byte[fileSize];
			        if(_storage.read(handle, fingerprintData, false) == -1) return null;
			        
			        return getKeyPairFromFingerData(fingerprintData);
		    	}
		    	catch(Exception e)
		    	{
		    		Log.i("ivanshih", e.getMessage(), e);
		    	}
		    	finally
		    	{
		    		if(handle > 0) _storage.closeFile(handle);
		    	}
		    	
		    	return null;
			}
		}, null);
	}
	
	public KeyPair getKeyPair(final int fingerNo)
	{
		return runJobOnWorkerThread(new Callable<KeyPair>()
		{
			@Override
			public KeyPair call()
			{
				byte[] fingerprintData = getFingerData(_storage, fingerNo);
				return fingerprintData == null || fingerprintData.length == 0 ? null : getKeyPairFromFingerData(fingerprintData);
			}
		}, null);
	}
	
	/**
	 * Serialises the pair with RSACipher using the storage key and overwrites "default.dat". It
	 * returns true only when the open and write succeed, and closes the handle only on that path.
	 */
	protected boolean saveDefaultKey(IStorage storage, KeyPair oKeyPair)
	{
		boolean fSucceed = false;
		
		try
		{
            byte[] oByteArray = new RSACipher().serialize(storage.getKey(), oKeyPair);
			
			int handle = storage.openFile("default.dat", true);
        
	        if(handle != -1 && storage.write(handle, oByteArray) != -1)
	        {
	        	storage.closeFile(handle);
	        	fSucceed = true;
	        }
		}
		catch(Exception e)
		{
			Log.i("ivanshih", e.getMessage(), e);
		}		
		
		return fSucceed;
	}

	/**
	 * Not wrapped in a job itself, but getSeed takes the lock, so this must not be called from
	 * inside another job on the worker.
	 */
	public String generateTOTP(int fingerNo, long time)
	{
		byte[] seedFactor = getSeed(fingerNo);
		
		if(seedFactor == null) return null;
				
		// Steps of 30 time units. For example, time 90 gives epoch 3, which becomes the 16-digit
		// hex string "0000000000000003".
		long epoch = time / 30;	
				
		String validationCode = Long.toHexString(epoch).toUpperCase();
		while (validationCode.length() < 16) validationCode = "0" + validationCode;
		
		StringBuilder stringBuilder = new StringBuilder();
		// Bytes are hex-encoded without padding, and negative bytes format as their unsigned
		// value: 0x0A gives "a", 0xFF gives "ff". The resulting ASCII text, not the raw seed, is
		// the HMAC key.
		for (byte b : seedFactor) stringBuilder.append(String.format("%x", b));		
			
		// Passes "6" and "HmacSHA1" to TOTP along with the hex epoch.
		return TOTP.generateTOTP(stringBuilder.toString().getBytes(), validationCode, "6", "HmacSHA1");
	}
	
	/**
	 * Needs at least 120 bytes of finger data, or arraycopy throws. That exception is caught by
	 * the worker, so getSeed returns null.
	 */
	protected byte[] generateSeed(byte[] fingerData)
	{
		byte[] xorData = new byte[20];
		System.arraycopy(fingerData, 100, xorData, 0, xorData.length);
		
		// Folds all data into 20 bytes by XOR at index i mod 20. Because bytes 100 to 119 were
		// copied in first and are XORed again at positions 0 to 19, they cancel. Result byte j is
		// therefore the XOR of fingerData[i] for every i ≡ j (mod 20) outside 100..119.
		for(int i=0; i<fingerData.length; ++i) xorData[i %xorData.length] ^= fingerData[i];
		
		return xorData;
	}
	
	/**
	 * A finger's data is spread over fragments "finger-N.0" to "finger-N.4", at most 4096 bytes
	 * each, joined in order. Reading stops at the first missing fragment. No fragment 0 gives an
	 * empty array, while a failed read or an exception gives null.
	 */
	protected byte[] getFingerData(IStorage storage, int fingerNo)
	{
        byte[] fingerprintData = null;
        
        try
        {
            ByteArrayOutputStream buffer_appender = new ByteArrayOutputStream();
                
            // One buffer is reused for every fragment; only the first fileSize bytes of each read
            // are appended.
            byte[] buffer = new byte[4096];         

            for(int i=0; i<5; ++i)
            {
                String filename = "finger-" + fingerNo + "." + i;
                
                // A gap ends the finger, so fragments after a missing one are ignored.
                if(!storage.exists(filename)) break;
                
                int fileHandle = storage.openFile(filename, false);
                
                if(fileHandle == -1)
                {
                	storage.closeFile(fileHandle);
                	
                	return null;
                }

                try
                {
                    int fileSize = storage.getFileSize(fileHandle);
                    
                    if(storage.read(fileHandle, buffer, fileSize, false) == -1) return null;
                    
                    buffer_appender.write(buffer, 0, fileSize);

                    buffer_appender.flush();                            
                }
                catch (Exception e)
                {
                    Log.i("ivanshih", e.getMessage(), e);
                    
                    // fingerprintData is still null at this point, so a failure inside a fragment
                    // makes the whole finger unreadable.
                    return fingerprintData;
                } 
                finally
                {
                	storage.closeFile(fileHandle);
                }
            }
            
            buffer_appender.close();
            
            fingerprintData = buffer_appender.toByteArray();
        }
        catch(Exception e)
        {
        	Log.i("ivanshih", e.getMessage(), e);
        }
        
        return fingerprintData;
	}
	
	public byte[] encrypt(Key key, byte[] input) throws Exception
	{
		return new RSACipher().encrypt(key, input);
	}
	
	public byte[] decrypt(Key key, byte[] input) throws Exception
	{	
		return new RSACipher().decrypt(key, input);
	}
	
	protected void recycleBitmaps()
	{
		if(_bitmap != null) _bitmap.recycle();
		if(_bitmap32 != null) _bitmap32.recycle();
		
		_bitmap = Bitmap.createBitmap(128, 500, Bitmap.Config.ALPHA_8);
		_bitmap32 = Bitmap.createBitmap(128, 500, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * The synchronized block makes waiting and closing one step. Two threads cannot both get past
	 * block before either closes the gate; the second one waits on the monitor while the first
	 * blocks.
	 */
	protected void lock()
	{
		synchronized (_locker)
		{
			_locker.block();
			_locker.close();
		}
	}
	
	/**
	 * Not synchronized, so a thread waiting in lock while holding the monitor can still be
	 * released.
	 */
	protected void unlock()
	{
		_locker.open();
	}
	
	protected boolean openDevice()
	{
		return true;
	}
	
	protected void closeDevice()
	{
	}
	
	/**
	 * defaultResult is cast unchecked to T, so callers must pass a value of the callable's type,
	 * such as false for Boolean, -1 for Integer or null.
	 */
	@SuppressWarnings("unchecked")
	protected  <T> T runJobOnWorkerThread(final Callable<T> callable, final Object defaultResult)
	{
		lock();
		
		try
		{
			// get makes the caller wait for the pool thread. The lock is held for the whole job
			// and released in finally even when submission or get throws.
			return ThreadPool._pool.submit(new Callable<T>()
			{
				@Override
				public T call()
				{
					try
					{
						// Storage is only opened after the device opens. The finally still closes
						// both, even when openDevice fails.
						if(!openDevice()) return (T) defaultResult;
						
						if(!_storage.open()) return (T) defaultResult;
						
						return callable.call();
					}
					catch(Exception e)
					{
						Log.i("ivanshih", e.getMessage(), e);
					}		
					finally
					{
						_storage.close();
						
						closeDevice();
					}
					
					return (T) defaultResult;
				}
			}).get();			
		}
		catch(Exception e)
		{
			Log.i("ivanshih", e.getMessage(), e);
		}
		finally
		{
			unlock();
		}
		
		return (T) defaultResult;
	}
	
	/**
	 * Writes an int length and the ZIP-compressed template, then a new RSA key pair serialised
	 * with the storage key, all into one object stream. The bytes are then split into 4096-byte
	 * fragments. For example, 9000 bytes give 2 + 1 = 3 fragments of 4096, 4096 and 808 bytes.
	 */
	protected boolean storeTemplateIntoFlash(IStorage storage, int fingerNo, byte[] template)
	{
		try
		{
            byte[] compressed_template = ZIP.compress(template);
            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();            
            ObjectOutputStream objectStream = new ObjectOutputStream(outputStream);
            
            objectStream.writeInt(compressed_template.length);
            objectStream.write(compressed_template, 0, compressed_template.length);
            
            RSACipher cipher = new RSACipher();
            
	        KeyPair oKeyPair = (KeyPair) cipher.generateKey(null);
	        
            // Opens _storage here, and the finally closes it, so this is not meant to run inside a
            // worker job that has already opened storage.
            if(!_storage.open()) return false;            
	        
	        cipher.serialize(_storage.getKey(), oKeyPair, objectStream);
	        
	        objectStream.flush();
	        byte[] buffer = outputStream.toByteArray();
	        int fragments = (buffer.length / 4096) + ((buffer.length % 4096) > 0 ? 1 : 0);
			int buffer_pointer = 0;
	        
	        for(int i=0; i<fragments; ++i)
	        {
	        	String filename = "finger-" + fingerNo + "." + i;
		        int handle = _storage.openFile(filename, true);
		        
	        	if(handle == -1) return false;
	        	
	        	final int copy_length;
				
	        	if(buffer.length - buffer_pointer >= 4096)
	        	{
	        		copy_length = 4096;
	        	}
	        	else
	        	{
	        		copy_length = buffer.length - buffer_pointer;
	        	}
	        	
		        if(_storage.write(handle, buffer, buffer_pointer, copy_length) == -1) return false;
		        
		        buffer_pointer += copy_length;
		        
		        _storage.closeFile(handle);
	        }
	        
	        final String filename = "default.dat";
	        
	        // Only the first finger stored while "default.dat" is absent has its key pair saved as
	        // the default; later fingers keep their own pairs only in their fragments.
	        if(_storage.exists(filename)) return true;
			
			return saveDefaultKey(storage, oKeyPair);
		}
		catch(Exception e)
		{
			Log.i("ivanshih", e.getMessage(), e);
		}
		finally
		{
			_storage.close();
		}
		
		return false;
	}
	
    /**
     * Returns one entry per finger slot 0 to 4 in slot order, with null for an empty slot, so a
     * list index equals the finger number. Only the length-prefixed template at the start of each
     * finger's data is read; the bytes after it are ignored.
     */
    protected IFingerprintDevice.enumErrorCode loadTemplateFromFlash(IStorage storage, List<byte[]> templateList)
    {
        final int MAX_FINGERS = 5;
        
        try
        {
            enumErrorCode error_code = enumErrorCode.SUCCEED;
            
            if(!storage.open()) return enumErrorCode.FAILED_TO_OPEN_DEVICE;
            
            List<byte[]> compressed_template_list = new ArrayList<byte[]>(MAX_FINGERS);
            boolean empty_of_templates = true;

            for(int i=0; i<MAX_FINGERS; ++i)
            {
            	final byte[] template_list_raw_buffer = getFingerData(storage, i);
            	
            	// A read failure on any slot aborts the whole load, even if other slots hold
            	// templates.
            	if(template_list_raw_buffer == null) return enumErrorCode.UNKNOWN_ERROR;
            	
            	if(template_list_raw_buffer.length > 0 && empty_of_templates) empty_of_templates = false;
            	
            	compressed_template_list.add(template_list_raw_buffer);  
            }
            
            // Checked before any parsing, so templateList stays unchanged when no finger has data.
            if(empty_of_templates) return enumErrorCode.NO_TEMPLATE;
            
            for(byte[] compressed_data : compressed_template_list)
            {
            	if(compressed_data.length == 0)
            	{
            		// mark NULL for a finger without stored template
            		templateList.add(null);
            		
            		continue;
            	}

                ByteArrayInputStream inputStream = new ByteArrayInputStream(compressed_data);            
                ObjectInputStream objectStream = new ObjectInputStream(inputStream);
                
				int length_of_compressed_template = objectStream.readInt();
				
			    byte[] compressed_template = new byte[length_of_compressed_template];
			    
				objectStream.readFully(compressed_template, 0, length_of_compressed_template);
				
  			    objectStream.close();
  			    
			    templateList.add(ZIP.decompress(compressed_template));
            }
            
            return error_code;
		}
		catch (NullPointerException e)
		{
			Log.i("[FQ][DEBUG][LIB]", e.getMessage(), e);
			Log.d("[FQ][DEBUG][LIB]", "Load template NullPointerException");
			return enumErrorCode.NO_TEMPLATE;
		}
		catch (StreamCorruptedException e)
		{
			Log.i("[FQ][DEBUG][LIB]", e.getMessage(), e);
			Log.d("[FQ][DEBUG][LIB]", "Load template StreamCorruptedException");
			return enumErrorCode.NO_TEMPLATE;
		}
		catch (Exception e)
		{
			Log.i("ivanshih", e.getMessage(), e);
			Log.d("[FQ][DEBUG][LIB]", "Load template Exception");
			return enumErrorCode.UNKNOWN_ERROR;
		}
		finally
		{
            storage.close();
		}
    }
    
    
    /**
     * Defaults for features a subclass may not support: -1 voltage, no firmware update, null
     * version, and false for power control.
     */
    public int getExternalBatteryVoltage(){return -1;}
    public void updateFirmware(byte[] newFirmwareData, UpdateFirmwareEvent updateFirmwareEvent){}
    public String getFirmwareVersion(){return null;}
    public boolean powerControl(PowerStatus powerStatus, short timeToIdleModeInMins){return false;}


	/**
	 * Returns -1 when the device or storage fails to open or the write throws; otherwise it
	 * returns whatever the storage's writeFlash returns.
	 */
	public int writeFlash(final int sector, final byte[] buffer, final int bytes)
	{
		return runJobOnWorkerThread(new Callable<Integer>()
		{
			@Override
			public Integer call()
			{
				return _storage.writeFlash(sector, buffer, bytes);
			}
		}, -1);
	}

	public int readFlash(final int sector, final byte[] buffer, final int bytes)
	{
		return runJobOnWorkerThread(new Callable<Integer>()
		{
			@Override
			public Integer call()
			{
				return _storage.readFlash(sector, buffer, bytes);
			}
		}, -1);		
	}

	public DeviceType getDeviceType()
	{
		Util.LOG("getDeviceType st");
		return deviceType;
	}

	/**
	 * Runs directly on the caller's thread, without the lock and without opening the device or
	 * storage.
	 */
	public boolean exists(String fileName) 
	{
		return _storage.exists(fileName);
	}

	/**
	 * Same read path as getDefaultKey, but returns the raw bytes of any named file.
	 */
	public byte[] readFile(final String fileName)
	{	
		return runJobOnWorkerThread(new Callable<byte[]>()
		{
		@Override
		public byte[] call(){	
				int handle = -1;
							    	
				try
				{
					handle = _storage.openFile(fileName, false);
				   	
					if(handle == -1) return null;
				   	
					int fileSize = _storage.getFileSize(handle);
					byte[] fileData = new byte[fileSize];
					if(_storage.read(handle, fileData, false) == -1) return null;
				   
					return fileData;
				}
				catch(Exception e)
				{
					Log.i("ivanshih", e.getMessage(), e);
				}
				finally
				{
					if(handle > 0) _storage.closeFile(handle);
				}
				   	
				return null;
			}	
		}, null);
	}


	/**
	 * Deletes fragments 0 to 4 of the finger and then removes its uploaded-seed record. The result
	 * reflects only the record write, not the deletions. The account arguments are not used.
	 */
	@Override
	public boolean unregister(final int fingerNo, final Object... account) {
		
		return runJobOnWorkerThread(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				boolean ret = true;
				for(int i=0; i<5; ++i)
	            {                
					final String filename = "finger-" + fingerNo + "." + i;
	                
	                if(_storage.exists(filename)) _storage.deleteFile(filename);
	            }
				
				AdministrativeInfo info = AdministrativeInfo.read(_storage).removeUploadedSeed(fingerNo);
				ret = AdministrativeInfo.write(_storage, info);
				return ret;
			}	
		}, false);
		
	}
}
