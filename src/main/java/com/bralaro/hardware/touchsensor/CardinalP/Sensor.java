/*
 * Drives a USB fingerprint sensor on a background thread. startCapture opens the first Q360
 * device, keeps one frame as the empty-sensor baseline, then polls frames in a loop and reports
 * finger-on, image and finger-off events to the caller's ImageCaptureEvent. captureImage fetches
 * each frame through a command/status exchange over two bulk endpoints, and removeVerticalLine
 * patches column noise before ImageProcess compares the frame with the baseline. stopCapture
 * clears the volatile run flag and waits for the thread, which closes the device in its finally
 * block.
 */
package com.bralaro.hardware.touchsensor.CardinalP;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class Sensor
{
    /**
     * Frames are one byte per pixel, stored row by row: 112 * 88 = 9856 bytes.
     */
    final public static int SENSOR_WIDTH = 112;
    final public static int SENSOR_HEIGHT = 88;

    /**
     * All callbacks run on the capture worker thread, not on the thread that called startCapture.
     */
    public static interface ImageCaptureEvent
    {
        public void onFingerOn();
        public void onImage(byte[] raw_data);
        /**
         * Returning false ends the capture loop after this finger lift.
         */
        public boolean onFingerOff(byte[] raw_data);
    }

    /**
     * Reads little-endian: b[0] is the lowest byte, so {1, 0, 0, 0} gives 1.
     */
    final public static int byteArrayToInt(byte[] b)
    {
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24); 
    }

    final public static byte[] intToByteArray(int x)
    {
        return new byte[] { (byte)((x << 0) & 0xff), (byte)((x >> 8) & 0xff), (byte)((x >> 16) & 0xff), (byte)((x >> 24) & 0xff) };
    }

    /**
     * Unlike intToByteArray, this is big-endian, with the high byte first: 0x1234 becomes {0x12,
     * 0x34}.
     */
    final public static byte[] shortToByteArray(short x)
    {
        return new byte[] { (byte)((x >> 8) & 0xff), (byte)((x) & 0xff) };
    }

    /**
     * The run flag is checked only between frames, so this blocks until the worker finishes its
     * current frame and exits.
     */
    final public void stopCapture()
    {
        try
        {
            _keep_running = false;
            if( _workerThread != null ) _workerThread.join();
        }
        catch( Exception e )
        {
            Log.i("fpdev", e.getMessage(), e);
        }
    }

    /**
     * Does nothing while a worker exists, so a second call during capture is ignored. The worker
     * resets _workerThread to null on exit, which allows a later restart.
     */
    final public void startCapture( final Context context, final ImageCaptureEvent imageCaptureEvent )
    {
        if( _workerThread == null )
        {
            _keep_running = true;
            _workerThread = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Opening happens on the worker, so a failure is only logged and the caller
                    // receives no callback.
                    if( ! openDevice(context) )
                    {
                        Log.i("fpdev", "startCapture, cannot openDevice()");
                        _workerThread = null;
                    }
                    else
                    {
                        try
                        {
                            byte[] usb_tx_buf = new byte[USB_PACKET_SIZE];
                            byte[] image_buf = new byte[SENSOR_HEIGHT*SENSOR_WIDTH];
                            byte[] best_image = new byte[SENSOR_HEIGHT*SENSOR_WIDTH];
                            // This first frame becomes the no-touch baseline for every later
                            // comparison, which assumes the sensor is untouched when capture
                            // starts.
                            if( ! captureImage(image_buf, usb_tx_buf, _usbEndPoints) )
                                Log.i("fpdev", "cannot initSensorForCapture()");
                            else
                            {
                                removeVerticalLine( SENSOR_WIDTH, SENSOR_HEIGHT, image_buf );
                                int[]threshold_table = ImageProcess.makeThresholdTable( image_buf, SENSOR_WIDTH );

                                // True between a reported finger-on and its matching finger-off.
                                boolean touching = false;
                                while( _keep_running )
                                {
                                    if( ! captureImage(image_buf, usb_tx_buf, _usbEndPoints) )
                                    {
                                        Log.i("fpdev", "cannot initSensorForCapture()");
                                        break;
                                    }

                                    removeVerticalLine( SENSOR_WIDTH, SENSOR_HEIGHT, image_buf );

                                    // detect touch
                                    int acceptable_level = ImageProcess.getAcceptLevel( image_buf, SENSOR_WIDTH, 0, threshold_table );
                                    if( acceptable_level == 0 )
                                    {
                                        // no touch
                                        if( true == touching )
                                        {
                                            touching = false;
                                            // best_image still holds the frame kept at finger-on,
                                            // because frames captured while touching are not
                                            // copied.
                                            if( ! imageCaptureEvent.onFingerOff(best_image) )
                                                _keep_running = false;
                                        }
                                        continue;
                                    }

                                    // image capturing
                                    if( touching == false && acceptable_level == 5 )
                                    {
                                        touching = true;
                                        imageCaptureEvent.onFingerOn();
                                        // The copy keeps the reported image stable while image_buf
                                        // is reused. The same array goes to onImage and
                                        // onFingerOff, and the next finger-on overwrites it, so a
                                        // receiver that keeps it must copy it.
                                        System.arraycopy( image_buf, 0, best_image, 0, image_buf.length );
                                        imageCaptureEvent.onImage( best_image );
                                    }
                                }
                            }            
                        }
                        finally
                        {
                            // Runs even if a callback throws, so the connection is released and
                            // capture can be restarted.
                            closeDevice();
                            _workerThread = null;
                            Log.i("fpdev", "stop capture");
                        }
                    }
                }
            } );

            _workerThread.start();
        }
    }

    // Starts a capture on the sensor and reads one image frame via bulk transfers.
    final private boolean captureImage( byte[] image_buf, byte[] usb_tx_buf, UsbEndpoint[] usb_end_points )
    {
        // Remains false, so every early return reports failure.
        final boolean is_success = false;

        // Builds the 32-byte command block: signature in bytes 0-3 (little-endian), 6 in byte 13,
        // command code in bytes 14-15 (big-endian), and the expected length in bytes 16-19 (9856
        // here). All other bytes stay zero.
        Arrays.fill( usb_tx_buf, (byte)0 );
        System.arraycopy( intToByteArray(VEND_FP_CBW_SIGNATURE), 0, usb_tx_buf, 0, 4 );
        usb_tx_buf[13] = 6;
        System.arraycopy( shortToByteArray( VENDOR_STARTCAP ), 0, usb_tx_buf, 14, 2 );
        System.arraycopy( intToByteArray( image_buf.length ), 0, usb_tx_buf, 16, 4 );

        // Slot 0 holds the OUT endpoint and slot 1 the IN endpoint, as placed by openDevice. Only
        // a -1 return is treated as failure.
        if( _usbDeviceConnection.bulkTransfer( usb_end_points[0], usb_tx_buf, usb_tx_buf.length, -1 ) == -1 )
        {
            Log.i("fpdev", "cannot send command VENDOR_STARTCAP to Q-360 / Q-Stick via USB connection");
            return is_success;
        }

        // The CSW answering VENDOR_STARTCAP is received into the same buffer.
        if( _usbDeviceConnection.bulkTransfer( usb_end_points[1], usb_tx_buf, usb_tx_buf.length, -1 ) == -1 )
        {
            Log.i("fpdev", "cannot receive data from Q-360 / Q-Stick via USB connection");
            return is_success;
        }

        // Only the status signature is checked; the rest of the status reply is not examined.
        int csw_sig = byteArrayToInt( Arrays.copyOfRange( usb_tx_buf, 0, 4 ) );

        if( csw_sig != VEND_FP_CSW_SIGNATURE )
        {
            Log.i("fpdev", "Mag does not match");
            return is_success;
        }

        Arrays.fill( usb_tx_buf, (byte)0 );
        System.arraycopy( intToByteArray(VEND_FP_CBW_SIGNATURE), 0, usb_tx_buf, 0, 4 );
        usb_tx_buf[13] = 6;
        System.arraycopy( shortToByteArray(VENDOR_GETIMG), 0, usb_tx_buf, 14, 2 );
        System.arraycopy( intToByteArray(image_buf.length), 0, usb_tx_buf, 16, 4 );

        // Uses the field rather than the parameter; startCapture passes this same array, so the
        // two are the same.
        if( _usbDeviceConnection.bulkTransfer( _usbEndPoints[0], usb_tx_buf, usb_tx_buf.length, -1 ) == -1 )
        {
            Log.i("fpdev", "cannot send VENDOR_GETIMG command to Q-360 / Q-Stick via USB connection");
            return is_success;
        }

        // The whole frame is read in a single transfer straight into the caller's buffer.
        if( _usbDeviceConnection.bulkTransfer( _usbEndPoints[1], image_buf, image_buf.length, -1 ) == -1 )
        {
            Log.i("fpdev", "cannot receive data from Q-360 / Q-Stick via USB connection");
            return is_success;
        }

        return true;
    }

    /**
     * In each row, overwrites columns 0, 8, 16 … 104 with the pixel to their right. With a width
     * of 112 that is 14 pixels per row, and j + 1 is at most 105, so the copy never reaches into
     * the next row.
     */
    final private void removeVerticalLine( int width, int height, byte[] image_buf )
    {
        int y_shift = 0;
        // remove vertical line noise
        for( int i = 0; i < height; i++ )
        {
            for( int j = 0; j < width ; j += 8 )
            {
                image_buf[y_shift + j] = image_buf[y_shift + j + 1];
            }

            y_shift += width;
        }
    }

    /**
     * Opens only the first Q360 that can be opened; other known types such as QCase1 are passed
     * over. A null connection moves the scan on to the next device.
     */
    final private boolean openDevice( Context context )
    {
        boolean success = false;
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        for( ;true==deviceIterator.hasNext(); )
        {
            UsbDevice device = deviceIterator.next();              

            if( null == device ) break;

            DeviceManager.DeviceType device_type = DeviceManager.DeviceType.getDeviceType( device.getVendorId(), device.getProductId() ); 
            if( DeviceManager.DeviceType.Q360 == device_type ) // Only Q-360 devices are opened
            {
                _usbDeviceConnection = usbManager.openDevice( device );
                if( _usbDeviceConnection == null )
                {
                    Log.i("fpdev", "cannot open Q-360 device");
                    continue;
                }
                UsbInterface usb_interface = device.getInterface(0); // Interface 0, there are 2 USB end points

                for( int i=0; i<2; i++ )
                {
                    UsbEndpoint usb_end_point = usb_interface.getEndpoint(i); // Endpoint 0, endpoint 1

                    // getDirection returns 0 for OUT and 0x80 for IN, so shifting right by 7
                    // yields slot 0 or 1. A non-bulk endpoint leaves its slot unchanged.
                    if( usb_end_point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK )
                        _usbEndPoints[ usb_end_point.getDirection() >> 7 ] = usb_end_point;
                }

                success = true;
                break;
            }
        }

        if( !success )
            Log.i("fpdev", "cannot find any device");

        return success;
    }

    final private void closeDevice()
    {
        if( _usbDeviceConnection != null )
        {
            _usbDeviceConnection.close(); 
            _usbDeviceConnection = null;
        }
    }

    /**
     * Size of each command block, and of the buffer that also receives the status reply.
     */
    final private static int USB_PACKET_SIZE = 32;

    final private UsbEndpoint[] _usbEndPoints = new UsbEndpoint[2]; // There are 2 USB end points
    private UsbDeviceConnection _usbDeviceConnection;
    private Thread _workerThread;
    /**
     * Volatile so that the worker sees the false written by stopCapture from another thread.
     */
    private volatile boolean _keep_running;

    final private static short VENDOR_GETVER = 1153;
    final private static short VENDOR_STARTCAP = 641;
    final private static short VENDOR_GETIMG = 385;

    final private static int VEND_FP_CBW_SIGNATURE = 1128420181;
    final private static int VEND_FP_CSW_SIGNATURE = 1396855637;
}
