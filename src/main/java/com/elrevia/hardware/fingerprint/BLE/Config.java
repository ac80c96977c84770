/*
 * Shared settings for the BLE link: GATT service and characteristic UUID strings, a thread count,
 * an address list, a fixed UUID and the transport flags.
 */
package com.elrevia.hardware.fingerprint.BLE;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class Config
{
	public final static int nThreads =4;
	protected final static String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	protected final static String READ_CHAR_SERVICE = "0000fff2-0000-1000-8000-00805f9b34fb";
	protected final static String WRITE_CHAR_SERVICE= "0000fff1-0000-1000-8000-00805f9b34fb";
	protected final static String CALLBACK_SERVICE= "0000fff3-0000-1000-8000-00805f9b34fb";
	protected final static List<String> blackAddrList = new ArrayList<String>(); 
	public static UUID uuid = new UUID(12345,12345);
	public static boolean ENABLE_LE = true;
	/**
	 * Computed once from ENABLE_LE when the class initialises; later changes to ENABLE_LE do not
	 * update it.
	 */
	public static boolean ENABLE_BT = !ENABLE_LE;
}
