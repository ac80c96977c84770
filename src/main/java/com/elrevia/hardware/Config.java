/*
 * Constants for intent action names, the USB permission broadcast action that
 * USBManager.requestPermission sends, and the library version string.
 */
package com.elrevia.hardware;

public class Config {
    public final static String INTENT_ACTION_DEVICE_ATTACHED = "DeviceAttached";
    public final static String INTENT_ACTION_DEVICE_DETACHED = "DeviceDetached";
    public final static String INTENT_ACTION_DEVICE_PERMISSION = "DevicePermission";

    public final static String USB_PERMISSION_REQUEST = "com.elrevia.usb_permission_request";
    public final static String USB_PERMISSION = "usb_permission";
    public static final String QLIB_VERSION = "1.0.0.6";
}
