/*
 * Holds registration data in static fields, shared across the registration pages for the life of
 * the process. No instance is ever used; pages read and write the fields directly, and the device
 * list is managed through the three static methods.
 */
package com.bralaro.register;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class TmpRegisterInfo {

	public static String mobile; 
	public static int loginMode = LoginMode.none;
	public static String password;
	protected static String serial_num = "";
	public static String LoginAccountID = "";
	private static ArrayList<String> device_list = new ArrayList<String>();
	public static String login_account_id="";

	public static KeyPair key;
	public static String activeCode = "";
	
	public static String email = "";
	public static String RegisterApplyID;
	

	public static ArrayList<String> getDeviceList() {
		return device_list;
	}

	public static void clearDeviceList() {
		device_list.clear();
	}

	/**
	 * Each element must be a SoapObject whose "item" property has a "value" holding a serial
	 * number; any other element type throws ClassCastException. Serials are appended without
	 * clearing the list first, so clearDeviceList is needed to avoid duplicates.
	 */
	public static void setDeviceList(Vector deviceV) {
		for (Object obj : deviceV) {
			SoapObject sObj = (SoapObject) obj;
			SoapObject item = (SoapObject) sObj.getProperty("item");
			final String sn = item.getProperty("value").toString();
			device_list.add(sn);
		}
	}
}
