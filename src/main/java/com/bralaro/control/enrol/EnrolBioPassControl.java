/*
 * Drives a Bluetooth LE scan for QBioPass devices: startAuthorize first initialises BLEManager
 * and, only when that reports success, scans with a timeout of 10000, forwarding each found device
 * through onProgress as onScanQBioPassDevice. Failures of initialisation or of the scan are
 * reported through onInit as Init_Fail.
 */
package com.bralaro.control.enrol;

import android.content.Context;

import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.InitResultCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;
import com.elrevia.hardware.fingerprint.BLE.ScanDeviceListener;
import com.elrevia.hardware.fingerprint.BLE.StatusListener;

import utils.ControlClass;
import utils.QEvent;

public class EnrolBioPassControl extends ControlClass {
    private static final String TAG = EnrolBioPassControl.class.getSimpleName();
    private Context context;

    public EnrolBioPassControl(Context context) {
        this.context = context;
    }

    /**
     * Returns true only for InitResultCode.Success. BluetoothNotReady asks the user to enable
     * Bluetooth and returns false; if they do, onEnable calls startAuthorize again, so the scan
     * then starts from the listener.
     */
    private boolean init() {
        boolean isTrue = false;
        InitResultCode initResultCode = BLEManager.initial(context);
        if (InitResultCode.BluetoothNotReady == initResultCode) {
            BLEManager.requestEnable(context, new StatusListener() {
                @Override
                public void onError(ErrorCode errorCode, String msg) {
                    onInit(QEvent.Init_Fail);
                }

                @Override
                public void onEnable() {
                    startAuthorize();
                }

                @Override
                public void onDisable() {

                }
            });
        }else if(InitResultCode.Success != initResultCode) {
            onInit(QEvent.Init_Fail);
        }else if(InitResultCode.Success == initResultCode){
            isTrue = true;
        }
        return isTrue;
    }

    @Override
    public void startAuthorize() {
        if(init()) {
            final int timeout = 10000;
            BLEManager.scanDevice(context, new ScanDeviceListener() {
                @Override
                public void onError(ErrorCode errorCode, String s) {
                    onInit(QEvent.Init_Fail);
                }

                @Override
                public void onScanDevice(QBioPass qBioPass) {
                    // Called once per device the scan reports; the device object is passed on
                    // unchanged.
                    onProgress(QEvent.onScanQBioPassDevice, qBioPass);
                }
            }, timeout);
        }
    }

    @Override
    public void stopAuthorize() {
        // Stops the scan whether or not init succeeded.
        BLEManager.stopScan(context);
    }
}
