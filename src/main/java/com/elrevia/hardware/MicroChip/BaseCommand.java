/*
 * Base for commands sent to a USB device by bulk transfer. init takes interface 0 of the device
 * and sorts its endpoints into one output and one input endpoint. It runs from the three-argument
 * constructor, or from exec when exec receives both a device and a connection. sendCommandPacket
 * joins command bytes with Integer and Short arguments and writes them to the output endpoint.
 */
package com.elrevia.hardware.MicroChip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.elrevia.software.patterns.ICommand;
import com.elrevia.software.utils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public abstract class BaseCommand  implements ICommand {
	public final static int EVENT_SEND_COMMAND	= 0;
	public final static int EVENT_PROGRESS 		= 1;
	public final static int EVENT_FINISHED	 	= 2;

	protected UsbEndpoint _usbEndpointIn;
	protected UsbEndpoint _usbEndpointOut;
	protected UsbInterface _usbInterface;
	protected UsbDeviceConnection _usbDeviceConnection;

	protected static final int PACKET_SIZE_FOR_READ		= 64;
	protected static final int FINGERPRINT_PACKET_SIZE	= 512;
	protected static final int PACKET_SIZE_FOR_WRITE	= 64;
	protected static final byte[] END_PACKET = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	/**
	 * Static, so every command instance writes through this same 512-byte buffer.
	 */
	protected static byte[] _packet = new byte[FINGERPRINT_PACKET_SIZE];
	
	protected boolean _cancel;
	protected ICommand.IEventListener _eventListener;
	
	private void init(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
		_usbInterface = usbDevice.getInterface(0);
		
		int number_of_endpoint = _usbInterface.getEndpointCount();
		// Any endpoint not marked as output is taken as input. When several share a direction, the
		// last one wins.
		for (int i = 0; i < number_of_endpoint; i++) {
			UsbEndpoint usbEndpoint = _usbInterface.getEndpoint(i);
			if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)	_usbEndpointOut = usbEndpoint;
			else														_usbEndpointIn = usbEndpoint;	
		}
		
		_usbDeviceConnection = usbDeviceConnection;
	}
	
	protected BaseCommand() {}
	
	protected BaseCommand(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, IEventListener eventListener) {
		this.init(usbDevice, usbDeviceConnection);
		_eventListener = eventListener;
	}
	
	@Override
	public void cancel() {
		_cancel = true;		
	}

	@Override
	public boolean isCancelled() {
		return _cancel;
	}

	@Override
	public Object exec(Object ... args) {
		UsbDevice usbDevice = null;
		UsbDeviceConnection usbDeviceConnection = null;
		
		// Arguments are matched by type in any order. A later argument of the same type replaces
		// an earlier one, and other objects are ignored.
		for (Object o: args) {
			if (o instanceof UsbDevice)
				usbDevice = (UsbDevice)o;
			else if (o instanceof UsbDeviceConnection)
				usbDeviceConnection = (UsbDeviceConnection)o;
			else if (o instanceof IEventListener)
				_eventListener = (IEventListener)o;
		}
				
		// Without both a device and a connection, the endpoints from an earlier init stay in use.
		if (null != usbDevice && null != usbDeviceConnection)
			this.init(usbDevice, usbDeviceConnection);
		
		_cancel = false;

		return null;
	}
	
	protected boolean sendCommandPacket (byte[] command, Object ... args) {
		boolean result = false;

		try {
			ByteArrayOutputStream command_packet_composer = new ByteArrayOutputStream();
			command_packet_composer.write(command, 0, command.length);
			
			// Each Integer adds 4 bytes and each Short adds 2; other types add nothing. A 4-byte
			// command with one Integer and one Short gives 10 bytes.
			for (Object o: args) {
				if (o instanceof Integer) {
					command_packet_composer.write(Converter.intToByteArray(((Integer)o).intValue()), 0, 4);
				} else if (o instanceof Short) {
					command_packet_composer.write(Converter.shortToByteArray(((Short)o).shortValue()), 0, 2);
				}
			}
			
			command_packet_composer.flush();
			command_packet_composer.close();

			byte[] command_packet = command_packet_composer.toByteArray();
			// Zeroing first means a 10-byte packet goes out as those 10 bytes and then 54 zeros.
			// Only the first 64 bytes are sent. A packet longer than 512 bytes makes the copy
			// throw, and the method returns false.
			Arrays.fill(_packet, (byte)0);
			System.arraycopy(command_packet, 0, _packet, 0, command_packet.length);
			int transfer_length = _usbDeviceConnection.bulkTransfer(_usbEndpointOut, _packet, PACKET_SIZE_FOR_WRITE, -1);
			if (transfer_length > 0)
				result = true;
			
		} catch (Exception exp) {
			Log.i("jdoe", exp.getMessage(), exp);
		}
		
		return result;
	}
}
