/*
 * Drives a fingerprint sensor through the SensorNative layer. Enrol and authorize each call
 * release first, then init with the listener, and then hand the work to the native code. During
 * enrol, each template the native code hands back is written to flash under fp_no. Authorize loads
 * every stored template from flash on the shared thread pool and blocks until loading finishes.
 * Native matching starts only when loading succeeds. triggerSensorToScan and release pass straight
 * through to the native layer.
 */
package com.elrevia.hardware.fingerprint.FPC1080;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.ralvatra.fpc1080Mobile.SensorNative;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BaseDevice;
import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.algorithm.Cipher.RSACipher;
import com.elrevia.software.concurrent.ThreadPool;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class Device extends BaseDevice {

    private static ConditionVariable _locker = new ConditionVariable(true);
    public Device(Context context, IStorage storage, DeviceType deviceType) {
        super(context, storage, deviceType);
    }

    @Override
    public void triggerSensorToScan() {
        SensorNative.triggerSensorToScan();
    }

    @Override
    public boolean enrol(String fp_account, int fp_no, int time, IFingerprintDevice.EventListener listener) {

        // Releasing before init means each enrol starts from a released sensor rather than on top
        // of a running session.
        release();

        ThreadPool._pool.submit(new Callable<KeyPair>() {
            @Override
            public KeyPair call() {
                KeyPair keyPair = null;
                try {
                    keyPair = (KeyPair) new RSACipher().generateKey(null);
                } catch (Exception e) {
                    Log.i("jdoe", e.getMessage(), e);
                }
                return keyPair;
            }
        });

        SensorNative.init(_context, listener);
        SensorNative.enrol(time, new SensorNative.IEnrolEvent() {
            @Override
            public boolean onTemplateReady(byte[] template_data) {
                // The boolean from the flash write is handed back to the native layer as the
                // result of onTemplateReady.
                return storeTemplateIntoFlash(_storage, fp_no, template_data);
            }
        });

        // Always returns true; success or failure of the enrolment reaches the caller only through
        // the listener and template callback.
        return true;
    }

    @Override
    public IFingerprintDevice.enumErrorCode authorize(IFingerprintDevice.EventListener listener) {
        release();
        IFingerprintDevice.enumErrorCode err = null;

        // The templates go into a field on the task so the caller can read them from
        // task._templateList once future.get has returned.
        class PrepareTemplateTask implements Callable<IFingerprintDevice.enumErrorCode> {
            public List<byte[]> _templateList = new ArrayList<byte[]>();

            @Override
            public IFingerprintDevice.enumErrorCode call() {
                return loadTemplateFromFlash(_storage, _templateList);
            }
        }

        PrepareTemplateTask task = new PrepareTemplateTask();
        Future<IFingerprintDevice.enumErrorCode> future = ThreadPool._pool.submit(task);
        try {
            // This blocks the calling thread until loading ends; an interrupt or an exception
            // thrown by the task lands in the catch and becomes UNKNOWN_ERROR.
            err = future.get();
            // Any non-SUCCEED code from loading is returned unchanged, and the sensor is then
            // neither initialised nor started.
            if ( err == IFingerprintDevice.enumErrorCode.SUCCEED){
                SensorNative.init(_context, listener);
                SensorNative.authorize(task._templateList.toArray());
                err = IFingerprintDevice.enumErrorCode.SUCCEED;
            }
        } catch (Exception e) {
            Log.i("jdoe", e.getMessage(), e);
            err = IFingerprintDevice.enumErrorCode.UNKNOWN_ERROR;
        }

        return err;

    }

    @Override
    public void release() {
        SensorNative.release();
    }
}
