/*
 * Keeps a set of serial strings in the "Settings" preferences under the key DeviceSerialNumber and
 * checks whether a given serial is in that set. A single shared instance is handed out. The add,
 * remove and clear methods write the set back through one editor and commit it. The read methods
 * work on a fresh copy each time.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevia.hardware.USBManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import utils.ReusableUtil;

public class SNManager {

    private static final String TAG = SNManager.class.getSimpleName();
    private LocalLoginManager localLoginManager;
    private SharedPreferences settings;
    private SharedPreferences.Editor editer;
    private static SNManager snManager = null;

    private Context context;

    /**
     * The instance is built on the first call only, so the context from that first call is the one
     * kept, and later callers get the same object whatever they pass.
     */
    public static SNManager findSNManager(Context context, String AccountId) {
        if (null == snManager) {
            snManager = new SNManager(context);

        }
        return snManager;
    }

    private SNManager(Context _context) {
        context = _context;

        localLoginManager = LocalLoginManager.getInstance(context);

        settings = context.getSharedPreferences("Settings", 0);
        editer = settings.edit();

    }

    /**
     * Returns true only when a device is attached, permission is granted, sn is non-empty and sn
     * exactly matches a stored entry. The input is not bracket-stripped as addSN does, so after
     * addSN("[A1]") stores "A1", verify("[A1]") is false and verify("A1") is true.
     */
    public boolean verify(String sn) {
        ReusableUtil.Log(TAG, "Verify sn = " + sn);
        boolean returnValue = false;
        if (!USBManager.isDeviceAttached(context)) {
            ReusableUtil.Log(TAG, "Verify returnValue = " + returnValue);
            return returnValue;
        }
        if (!USBManager.hasPermission(context)) {
            ReusableUtil.Log(TAG, "Verify returnValue = " + returnValue);
            return returnValue;
        }
        if (null == sn || sn.isEmpty()) {
            ReusableUtil.Log(TAG, "Verify returnValue = " + returnValue);
            return returnValue;
        }
        Set<String> deviceSerialNumberList = getSNSet();
        ReusableUtil.Log(TAG, "deviceSerialNumberList." + deviceSerialNumberList.toString());
        if (deviceSerialNumberList.contains(sn)) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        ReusableUtil.Log(TAG, "Verify returnValue = " + returnValue);
        return returnValue;
    }

    private Set<String> getSNSet() {
        ReusableUtil.Log(TAG, "getSNSet");
        Set<String> deviceSerialNumberList = new HashSet<String>();
        deviceSerialNumberList = settings.getStringSet("DeviceSerialNumber", deviceSerialNumberList);
        // Copy, since the set returned by SharedPreferences must not be modified
        return new HashSet<String>(deviceSerialNumberList);

    }

    public ArrayList<String> getDeviceSNList() {
        ReusableUtil.Log(TAG, "GetDeviceSNList");
        ArrayList<String> deviceSerialNumberList = new ArrayList<String>();
        // If reading the stored value fails, for example because the key holds something other
        // than a string set, the exception is logged and an empty list is returned.
        try {
            deviceSerialNumberList.addAll(getSNSet());
        } catch (Exception e) {
            ReusableUtil.Log(TAG, e);
        }

        return deviceSerialNumberList;
    }
    /**
     * index is a position in the array built from the copied set, so it follows HashSet iteration
     * order; an index outside 0..size-1 throws ArrayIndexOutOfBoundsException before anything is
     * written.
     */
    public void removeSN(int index){
        ReusableUtil.Log(TAG,"RemoveSN index = "+index);
        Set<String> deviceSerialNumberList = getSNSet();

        String[] array = deviceSerialNumberList.toArray(new String[deviceSerialNumberList.size()]);
        String deleteSN = array[index];
        deviceSerialNumberList.remove(deleteSN);

        editer.putStringSet("DeviceSerialNumber", deviceSerialNumberList);
        editer.commit();
    }
    public void addSN(String newSerialNumber){
        ReusableUtil.Log(TAG,"AddSN newSerialNumber = "+newSerialNumber);
        // Emptiness is checked before the brackets are removed, so an input of "[]" passes this
        // check and is stored as an empty string.
        if(newSerialNumber.isEmpty()){ return;}
        Set<String> deviceSerialNumberList = getSNSet();
        newSerialNumber = arrangeSN(newSerialNumber);

        deviceSerialNumberList.add(newSerialNumber);

        editer.putStringSet("DeviceSerialNumber", deviceSerialNumberList);
        editer.commit();

        // Only BralaRo users also get the cleaned serial recorded as the local device of the
        // logged-in account.
        QAccountManager qAccountManager = QAccountManager.getInstance(context);
        if (qAccountManager.isBralaRoUser()) {
            localLoginManager.setLocalDevice(qAccountManager.getLoginAccountId(), newSerialNumber);
        }

    }

    /**
     * Removes every '[' and ']' anywhere in the string, so "[AB]12]" becomes "AB12".
     */
    private String arrangeSN(String newSerialNumber) {
        return newSerialNumber.replace("[","").replace("]","");
    }

    /**
     * Deletes the whole key, so later reads fall back to an empty set.
     */
    public void cleanAll(){
        ReusableUtil.Log(TAG,"cleanAll");
        editer.remove("DeviceSerialNumber").commit();
    }
}
