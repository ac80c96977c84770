/*
 * Finds supported fingerprint sensors among the USB devices Android's UsbManager reports, by
 * matching each device's vendor and product ID against the nested DeviceType table. It can also
 * request USB permission for them. Each public method fetches a fresh device list and scans it in
 * iteration order, so results depend only on what is attached when the call is made.
 */
package com.bralaro.hardware.touchsensor.CardinalP;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DeviceManager
{
    final public static String INTENT_ACTION_DEVICE_PERMISSION = "DevicePermission";
    final public static String INTENT_ACTION_DEVICE_ATTACHED = "DeviceAttached";
    final public static String INTENT_ACTION_DEVICE_DETACHED = "DeviceDetached";

    private static boolean _permission;
    public final static String USB_PERMISSION_REQUEST = "com.elrevia.usb_permission_request";
    public final static String USB_PERMISSION = "usb_permission";
    private static HashMap _map = new HashMap();

    /**
     * Returns the type of the first listed device that already has permission and matches a known
     * ID pair. Devices without permission are skipped, and the result is null when nothing
     * qualifies or the list is empty.
     */
    public static DeviceType getAttachedDeviceType( Context context )
    {
        DeviceType device_type = null;

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        for( ;true==deviceIterator.hasNext(); )
        {
            UsbDevice device = deviceIterator.next();              

            // A null entry ends the scan instead of being skipped.
            if( null == device ) break;
            if( true != usbManager.hasPermission(device) ) continue;

            device_type = DeviceType.getDeviceType( device.getVendorId(), device.getProductId() );
            if( null != device_type ) break;
        }

        return device_type;
    }

    /**
     * Returns true as soon as any listed device matches a known type, whether or not permission
     * was granted.
     */
    public static boolean isDeviceAttached( Context context )
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for( Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); true==deviceIterator.hasNext(); )
        {
            final UsbDevice device = deviceIterator.next();              

            if( null == device ) break;

            DeviceType device_type = DeviceType.getDeviceType( device.getVendorId(), device.getProductId() );
            if (null != device_type) return true;
        }

        return false;
    }

    /**
     * Only the first matching device decides the result, so later matching devices are never
     * checked.
     */
    public static boolean hasPermission( Context context )
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for( Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); true==deviceIterator.hasNext(); )
        {
            final UsbDevice device = deviceIterator.next();              

            if( null == device ) break;

            DeviceType device_type = DeviceType.getDeviceType( device.getVendorId(), device.getProductId() );
            if (null != device_type) return usbManager.hasPermission(device);
        }

        return false;
    }

    /**
     * Requests permission for every matching device, not only the first. The user's answer arrives
     * later as a broadcast whose action is USB_PERMISSION_REQUEST, so a receiver for that action
     * must be registered to learn the outcome.
     */
    public static void requestPermission( Context context )
    {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        for( ;true == deviceIterator.hasNext(); )
        {
            final UsbDevice device = deviceIterator.next();                

            if( null == device ) break;

            DeviceType device_type = DeviceType.getDeviceType( device.getVendorId(), device.getProductId() );

            if( null != device_type )
            {
                PendingIntent permissionIntent = PendingIntent.getBroadcast( context, 0, new Intent(USB_PERMISSION_REQUEST), 0 );
                usbManager.requestPermission( device, permissionIntent );
            }
        }
    }

    /**
     * Supported models, each identified by its USB vendor ID and product ID.
     */
    public static enum DeviceType
    {
        QCase1( 0x0403, 0x6014 ), 
        QCase2( 0x2963, 0x1000 ),
        QRider( 0x2963, 0x1001 ), 
        Q360( 0x2963, 0x1002 );

        private int _vid, _pid;

        private DeviceType( int vid, int pid )
        {
            _vid = vid;
            _pid = pid;
        }

        /**
         * The key is the decimal vendor ID followed directly by the decimal product ID. For
         * example, Q360 (0x2963 = 10595, 0x1002 = 4098) gives "105954098". Unknown pairs return
         * null.
         */
        public static DeviceType getDeviceType( int vid, int pid )
        {
            return _allTypes.get( "" + vid + pid );
        }

        /**
         * Declared before the static block so that it is initialized when the block runs; the enum
         * constants already exist by then.
         */
        static private Map<String, DeviceType> _allTypes = new HashMap<String, DeviceType>();

        static
        {
            DeviceType[] allType = DeviceType.values();

            for( DeviceType device_type : allType )
                _allTypes.put( "" + device_type._vid + device_type._pid, device_type );
        }
    }
}
