/*
 * Holds one process-wide USB controller in static fields and drives it through discovery, opening,
 * configuration and closing. getFirstValidDevice must run first, because it stores the context and
 * the manager that open later reads. open then takes the index that getFirstValidDevice returned.
 * open resets and configures the controller, switches it to MPSSE mode, and checks that the link
 * echoes two deliberate bad commands before it reports success. The other methods act on whatever
 * controller the last open left, and close drops it so isOpen reports false afterwards.
 */
package com.ralvatra.fpc1080Mobile;

import android.content.Context;
import android.util.Log;

import com.bralaro.usb.FingerQUSBManager;
import com.bralaro.usb.USB_Controller;

public final class FtdiDevice {

	/**
	 * Set by getFirstValidDevice; open reads it, so getFirstValidDevice must have run and obtained
	 * a manager first.
	 */
	private static FingerQUSBManager 	 _bralaRoUsbManager   = null;
	/**
	 * Replaced on each open with whatever openByIndex returns; close sets it back to null.
	 */
	private static USB_Controller 	 _usbController 	  = null;
	private static Context 			   mContext   			    = null;
	
	private FtdiDevice() {
	}
	
	/**
	 * Returns the index of the first listed device whose description matches desc ignoring case.
	 * It returns -1 when the manager can't be obtained or nothing matches; e.g. with descriptions
	 * [A, B, B] and desc "b", the loop stops at 1.
	 */
	public static int getFirstValidDevice(Context parentContext, String desc) {
		int device = -1, i = 0;
		mContext = parentContext;
		
		try {
			_bralaRoUsbManager = FingerQUSBManager.getInstance(mContext);
		} catch (FingerQUSBManager.USBException e) {
			e.printStackTrace();
			return device;
		}
		
		// The count sizes the node array that getDeviceInfoList then fills in.
		int FTDevCount = _bralaRoUsbManager.createDeviceInfoList(mContext);
		FingerQUSBManager.BralaRoDeviceInfoListNode[] deviceList = new FingerQUSBManager.BralaRoDeviceInfoListNode[FTDevCount];
		_bralaRoUsbManager.getDeviceInfoList(FTDevCount, deviceList);

		for(i = 0; i < FTDevCount; i++) 			
			if(deviceList[i].description.equalsIgnoreCase(desc)) {
					device = i;
					break;
			}

		return device;
	}
	
	public static boolean isOpen() {
		if(_usbController != null)
			return _usbController.isOpen();
		else
			return false;
	}
	
	public static boolean close() {
		if(_usbController != null && _usbController.isOpen()) {
			Log.i("ivanshih", "FtdiDevice.close() <<<");
			_usbController.close();
			Log.i("ivanshih", "FtdiDevice.close() >>>");
			_usbController = null;
			return true;
		}
			
		return false;
	}
	
	public static boolean setBitMode (byte Mask, byte Mode) {
		if(_usbController != null && _usbController.isOpen()) {
			_usbController.setBitMode(Mask, Mode);
			return true;
		} else
			return false;
	}
	
	public static boolean open(int device) {  
		 // Any controller still open is closed first so the new one replaces it.
		 if (_usbController != null && _usbController.isOpen()) {
			  Log.i("ivanshih", "open, FtdiDevice.close() 1 <<<");
        _usbController.close();       
        Log.i("ivanshih", "open, FtdiDevice.close() 1 >>>");
    }
		
		_usbController = _bralaRoUsbManager.openByIndex(mContext, device);

		if(_usbController != null && _usbController.isOpen()){
			/* Configure USB Controller */
			_usbController.resetDevice();
			_usbController.setChars((byte) 0, (byte) 0, (byte) 0, (byte) 0);
			_usbController.setLatencyTimer((byte) 1);
			_usbController.setBitMode((byte) 0, (byte)0x02);   // 00000010 i.e. enable MPSSE mode
			// Purging after reconfiguration keeps stale bytes from reaching the sync checks below.
			_usbController.purge((byte) 3); 
		
			try {
				// Both sync checks must pass; if either fails or throws, the controller is closed
				// and false is returned.
				Thread.sleep(50);
		        	
				// issue bad commands and expect 0xFA followed by the echoed command
				if (synchronizeMPSSE((byte) 0xAA) && synchronizeMPSSE((byte) 0xAB)) {
					return true;
				}
		    } catch (Exception e) {
		        Log.i("ivanshih", e.getMessage(), e);
		    }
			  
			  Log.i("ivanshih", "open, FtdiDevice.close() 2 <<<");
		        _usbController.close();       
		        Log.i("ivanshih", "open, FtdiDevice.close() 2 >>>");
			}
	
		return false;
	}

	public static USB_Controller getDeviceHandle() {
		return _usbController;
	}

	public static void purgeDevice() {
		_usbController.purge((byte) 3); 
	}

  /**
   * Writes one byte, then polls the queue for up to 500 ms until data arrives; a negative queue
   * status or the timeout returns false. Returns true only if the reply holds 0xFA immediately
   * followed by that byte, e.g. reading [0xFA, 0xAA] with badCommand 0xAA matches at index 0.
   */
  public static boolean synchronizeMPSSE(byte badCommand) throws Exception {
    boolean isSuccess = false;
    byte[] badCmd = { badCommand };
    _usbController.write(badCmd);
    
    long startif1 = System.currentTimeMillis();
    int queuedBytes = 0 ;
    do {
      queuedBytes = _usbController.getQueueStatus();
      if (queuedBytes <= -1 || System.currentTimeMillis() - startif1 >= 500 ) {
        return isSuccess;
      }
    } while (queuedBytes == 0);
    
    byte read[] = new byte[queuedBytes];
    
    int readCount = _usbController.read(read, queuedBytes);
    
    // if the response is 0xFA <bad command> the command is invalid
    for (int i=0; i<readCount-1;i++) {
        if (read[i] == (byte)0xFA && read[i+1]== badCommand) {
          isSuccess = true;
          break;
        }
    }
    
    return isSuccess;
  }
}
