/*
 * Runs a BioPass scan with an explicit scan-timeout event and an option not to prompt for
 * Bluetooth. startAuthorize runs init, emits Init_NotYetFound, starts the BLE scan and, alongside
 * it, posts onScanTimeOut on handler 30000 ms later. stopAuthorize cancels both, but only if the
 * last init succeeded.
 */
package com.bralaro.control.enrol;

import android.content.Context;
import android.os.Handler;

import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.InitResultCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;
import com.elrevia.hardware.fingerprint.BLE.ScanDeviceListener;
import com.elrevia.hardware.fingerprint.BLE.StatusListener;

import utils.ControlClass;
import utils.QEvent;

public class EnrolBioPassSettingControl extends ControlClass {
    private static final String TAG = EnrolBioPassSettingControl.class.getSimpleName();
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this control.
     */
    Handler handler = new Handler();
    private boolean isEnabled = false;
    private Context context;
    /**
     * When false, a BluetoothNotReady result ends in QEvent.Cancel without asking the user to
     * enable Bluetooth; the one-argument constructor sets it to true.
     */
    private boolean EnableRequest;

    public EnrolBioPassSettingControl(Context context) {
        this.context = context;
        EnableRequest = true;
    }

    public EnrolBioPassSettingControl(Context context, boolean enable_request) {
        this.context = context;
        EnableRequest = enable_request;
    }



    public boolean init() {
        InitResultCode initResultCode = BLEManager.initial(context);
        if (InitResultCode.BluetoothNotReady == initResultCode) {
            if (EnableRequest) {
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
                        onInit(QEvent.Cancel);
                    }
                });
            } else {
                onInit(QEvent.Cancel);
            }
        } else if (InitResultCode.Success != initResultCode) {
            onInit(QEvent.Init_Fail);
        } else if (InitResultCode.Success == initResultCode) {
            isEnabled = true;
            return true;
        }
        // Every path other than Success reaches here, so isEnabled is cleared and the caller does
        // not scan; a later onEnable re-enters startAuthorize.
        isEnabled = false;
        return false;
    }

    @Override
    public void startAuthorize() {
        if (init()) {
            final int timeout = 30000;
            onInit(QEvent.Init_NotYetFound);
            BLEManager.scanDevice(context, new ScanDeviceListener() {
                @Override
                public void onError(ErrorCode errorCode, String s) {

                }

                @Override
                public void onScanDevice(QBioPass qBioPass) {
                    onProgress(QEvent.onScanQBioPassDevice, qBioPass);
                }
            }, timeout);
            // This timer is independent of the scanner: onScanTimeOut fires after 30000 ms even if
            // devices were found, unless stopAuthorize removed it first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onProgress(QEvent.onScanTimeOut);

                }
            }, timeout);
        }
    }

    @Override
    public void stopAuthorize() {
        if (isEnabled) {
            BLEManager.stopScan(context);
            handler.removeCallbacksAndMessages(null);
        }

    }
}
