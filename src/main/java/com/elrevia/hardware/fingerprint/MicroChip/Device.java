/*
 * Runs enrolment, authorization, firmware update and one-shot commands against a USB fingerprint
 * reader. Each of these follows the same order: release cancels the static current command and
 * opens the trigger gate, then lock, then the USB device is opened, then work runs on the shared
 * thread pool. The worker's finally block closes the device and calls unlock; for enrol and
 * authorize it also aborts the device and reopens the gate. Each swipe in the enrol and authorize
 * loops waits on _waitForTrigger, is read by FingerprintScanModeCommand, processed by
 * SensorNative, and reported to the listener on the main thread through Helper.
 */
package com.elrevia.hardware.fingerprint.MicroChip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvatra.fpc1080Mobile.SensorNative;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BaseDevice;
import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.concurrent.Helper;
import com.elrevia.software.concurrent.ThreadPool;
import com.elrevia.software.patterns.ICommand;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class Device extends BaseDevice {

    /**
     * Static, so it is shared by every instance. release cancels it, enrol and authorize replace
     * it, and the worker loops check isCancelled before each swipe.
     */
    private static ICommand _command;
    /**
     * The gate starts open, and release and every worker's finally reopen it, so the first swipe
     * of a session passes without a trigger. Each block-then-close pair then consumes one opening,
     * so every later swipe waits for triggerSensorToScan.
     */
    private static ConditionVariable _waitForTrigger = new ConditionVariable(true);
    public Device(Context context, IStorage storage, DeviceType deviceType) {
        super(context, storage, deviceType);
    }

    private UsbDevice _usbDevice;

    private UsbDeviceConnection _usbDeviceConnection;

    @Override
    public void release() {
        try {
            // Cancelling and opening the gate come before lock. This lets a worker parked in
            // _waitForTrigger.block wake up, see the cancellation, leave its loop and reach its
            // finally, which calls unlock.
            if (_command != null) {
                _command.cancel();
            }

            _waitForTrigger.open();
            lock();

            _command = null;

        } finally {
            unlock();
        }
    }

    @Override
    protected boolean openDevice() {
        super.openDevice();

        boolean isOpened = false;
        UsbManager usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
        while (it.hasNext()) {
            final UsbDevice usbDevice = it.next();
            // A null entry ends the search early, even if later entries would match.
            if (usbDevice == null) break;

            DeviceType deviceType = DeviceType.getDeviceType(usbDevice.getVendorId(), usbDevice.getProductId());

            // Only devices whose vendor and product id map to QCase2 or QRider are opened, and the
            // first such device wins.
            if ((DeviceType.QCase2 == deviceType || DeviceType.QRider == deviceType)) {
                _usbDevice = usbDevice;
                _usbDeviceConnection = usbManager.openDevice(_usbDevice);
                // If the connection cannot be opened, _usbDevice is cleared and the search stops
                // with false; later matching devices are not tried.
                if (_usbDeviceConnection == null) {
                    _usbDevice = null;
                    break;
                }
                // Storage is given the same connection so flash template reads and writes go to
                // this device.
                _storage.setConnection(_usbDevice, _usbDeviceConnection);
                isOpened = true;
                break;
            }
        }

        return isOpened;
    }

    @Override
    protected void closeDevice() {
        super.closeDevice();
        // The null check makes a second close a no-op. Nulling both fields means a later
        // openDevice starts from scratch.
        if (_usbDeviceConnection != null) {
            _usbDeviceConnection.close();
            _usbDevice = null;
            _usbDeviceConnection = null;
        }
    }

    @Override
    public boolean enrol(final String fp_account, final int fp_no, final int time, final IFingerprintDevice.EventListener listener) {
        release();

        _command = new FingerprintScanModeCommand();
        lock();
        // A _command already cancelled by another thread's release between its creation and lock
        // makes enrol unlock and return false without opening the device.
        if (!(_command != null && _command.isCancelled())) {
            if (!openDevice()) {
                unlock();
                return false;
            }
        } else {
            unlock();
            return false;
        }


        registerDeviceDetached();

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                try {
                    SensorNative.EnrolReset();
                    // A single 512 × 1000 = 512,000-byte buffer receives the raw scan data and is
                    // reused for every swipe.
                    byte[] rawData = new byte[512 * 1000];

                    Helper.runJobOnMainThread(uiHandler, listener, "onStartEnrolling", null);

                    boolean isEnrollOK = true;

                    // only good swipes count towards the enrollment times
                    for (int i = 0; i < time; ) {
                        // Each swipe waits here for the gate to open and then closes it again, so
                        // one trigger allows exactly one scan.
                        _waitForTrigger.block();
                        _waitForTrigger.close();

                        // Cancellation or a scan command that returns false ends the loop with
                        // isEnrollOK false, which leads to onStopEnrolling instead of storing a
                        // template.
                        if (_command.isCancelled() ||
                                !(Boolean) _command.exec(_usbDevice, _usbDeviceConnection, new FingerprintSwipeListener(uiHandler, listener), rawData)) {
                            isEnrollOK = false;
                            break;
                        }

                        Helper.runJobOnMainThread(uiHandler, listener, "onProcessing", null);

                        // Only an accepted swipe advances i, and the value passed to onGoodSwipe
                        // is taken before the increment. For example, with time = 3 the good
                        // swipes report 0, 1 and 2 and the loop ends, however many blue question
                        // swipes came in between.
                        if (SensorNative.Enrol(rawData)) {
                            SensorNative.ColorSpaceConvert(_bitmap32, _bitmap, Color.GREEN);
                            Helper.runJobOnMainThread(uiHandler, listener, "onGoodSwipe",
                                    new Class[]{Bitmap.class, int.class, int.class, int.class, long.class}, _bitmap32, i++, -1, -1, -1);
                        } else {
                            SensorNative.ColorSpaceConvert(_bitmap32, _bitmap, Color.BLUE);
                            Helper.runJobOnMainThread(uiHandler, listener, "onQuestionSwipe",
                                    new Class[]{Bitmap.class, int.class, int.class, long.class}, _bitmap32, -1, -1, -1);
                        }

                        Helper.runJobOnMainThread(uiHandler, listener, "onFingerOff", null);
                    }

                    if (isEnrollOK) {
                        Helper.runJobOnMainThread(uiHandler, listener, "onEnrolCompleted", null);
                        Helper.runJobOnMainThread(uiHandler, listener, "beforeIOStarts", null);
                        // The template is fetched only after all good swipes. A failed flash write
                        // reports onIOError with 0, while an exception reports -1.
                        if (storeTemplateIntoFlash(_storage, fp_no, SensorNative.GetTemplate())) {
                            Helper.runJobOnMainThread(uiHandler, listener, "onIOCompleted", null);
                        } else {
                            Helper.runJobOnMainThread(uiHandler, listener, "onIOError", new Class[]{int.class}, 0);
                        }
                    } else {
                        Helper.runJobOnMainThread(uiHandler, listener, "onStopEnrolling", null);
                    }
                } catch (Exception e) {
                    Log.i("jdoe", e.getMessage(), e);
                    Helper.runJobOnMainThread(uiHandler, listener, "onIOError", new Class[]{int.class}, -1);
                } finally {
                    // This runs on every exit path. The unlock here on the worker thread pairs
                    // with the lock that enrol took on the calling thread.
                    new AbortDeviceCommand(_usbDevice, _usbDeviceConnection).exec();
                    closeDevice();
                    _waitForTrigger.open();
                    unlock();
                }
            }
        };

        ThreadPool._pool.submit(task);

        // Returning true only means the swipe loop was submitted; every result arrives through the
        // listener.
        return true;
    }

    @Override
    public IFingerprintDevice.enumErrorCode authorize(final IFingerprintDevice.EventListener listener) {
        release();

        _command = new FingerprintScanModeCommand();
        lock();
        // If opening fails, the lock taken above is released here and FAILED_TO_OPEN_DEVICE is
        // returned, because no worker will run to release it.
        if (!openDevice()) {
            unlock();
            return IFingerprintDevice.enumErrorCode.FAILED_TO_OPEN_DEVICE;
        }

        registerDeviceDetached();


        IFingerprintDevice.enumErrorCode err = IFingerprintDevice.enumErrorCode.UNKNOWN_ERROR;

        // Templates load on the pool while this thread waits. The load error code is read from the
        // task's field after get, and on failure the device is closed and unlocked here.
        LoadTemplateTask task = new LoadTemplateTask(_storage);
        Future<List<byte[]>> future = ThreadPool._pool.submit(task);
        try {
            final List<byte[]> template_list = future.get();
            if (task._errorCode != IFingerprintDevice.enumErrorCode.SUCCEED) {
                closeDevice();
                unlock();
                return task._errorCode;
            }

            ThreadPool._pool.submit(new Runnable() {
                @Override
                public void run() {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    try {
                        // The handles returned for the loaded templates are passed to every Verify
                        // call in the loop.
                        int[] handles = SensorNative.SetTemplate(template_list.toArray());
                        byte[] rawData = new byte[512 * 1000];
                        Helper.runJobOnMainThread(uiHandler, listener, "onStartAuthorizing", null);
                        // The loop ends on cancellation, on a failed scan, or on the first match.
                        // A forbidden swipe just waits for the next trigger.
                        for ( ; ; ) {

                            _waitForTrigger.block();
                            _waitForTrigger.close();

                            if (_command.isCancelled() ||
                                    !(Boolean) _command.exec(_usbDevice, _usbDeviceConnection, new Device.FingerprintSwipeListener(uiHandler, listener), rawData)) {
                                Log.i("[FQ][DEBUG][LIB]", "Scan error (" + _command.isCancelled() + ")");
                                break;
                            }

                            Helper.runJobOnMainThread(uiHandler, listener, "onProcessing", null);

                            // A value of 0 or more is the matched fingerprint number: it is
                            // reported through onGrant and the loop stops. A negative value means
                            // no match and leads to onForbid.
                            int fp_no = SensorNative.Verify(rawData, handles);
                            if (fp_no >= 0) {
                                SensorNative.ColorSpaceConvert(_bitmap32, _bitmap, Color.GREEN);
                                Helper.runJobOnMainThread(uiHandler, listener, "onGrant",
                                        new Class[]{Bitmap.class, int.class, int.class, int.class, long.class, int.class, String.class},
                                        _bitmap32, fp_no, -1, -1, -1, -1, null);
                                break;
                            }
                            else {
                                SensorNative.ColorSpaceConvert(_bitmap32, _bitmap, Color.BLUE);
                                Helper.runJobOnMainThread(uiHandler, listener, "onForbid",
                                        new Class[]{Bitmap.class, int.class, int.class, long.class, int.class},
                                        _bitmap32, -1, -1, -1, -1);
                            }

                            Helper.runJobOnMainThread(uiHandler, listener, "onFingerOff", null);
                        }

                        Helper.runJobOnMainThread(uiHandler, listener, "onStopAuthorizing", null);
                    } catch (Exception e) {
                        Log.i("jdoe", e.getMessage(), e);
                        Helper.runJobOnMainThread(uiHandler, listener, "onIOError", new Class[]{int.class}, -1);
                    } finally {
                        new AbortDeviceCommand(_usbDevice, _usbDeviceConnection).exec();
                        closeDevice();
                        _waitForTrigger.open();
                        unlock();
                    }
                }
            });

            // SUCCEED here only means the authorization loop was submitted, not that any finger
            // matched.
            err = IFingerprintDevice.enumErrorCode.SUCCEED;
        } catch (Exception e) {
            Log.i("jdoe", e.getMessage(), e);
            closeDevice();
            unlock();
            err = IFingerprintDevice.enumErrorCode.UNKNOWN_ERROR;
        }
        return err;

    }

    @Override
    public void triggerSensorToScan() {
        // Opens the gate once. If no loop is waiting yet, the next block in a loop passes
        // immediately.
        _waitForTrigger.open();
    }

    @Override
    public int getExternalBatteryVoltage(){
        release();
        // The default of -1 is returned if the device cannot be opened or the command fails.
        return runCommandOnWorkerThread(GetBatteryVoltageCommand.class, -1);
    }

    @Override
    public void updateFirmware(final byte[] data, final IFingerprintDevice.UpdateFirmwareEvent updateFirmwareEvent) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Null data reports InvalidFormat without releasing, locking or opening anything.
        if (data == null) {
            Helper.runJobOnMainThread(handler, updateFirmwareEvent, "onError", new Class[]{IFingerprintDevice.UpdateFirmwareEvent.enumReason.class}, IFingerprintDevice.UpdateFirmwareEvent.enumReason.InvalidFormat);
        } else {
            release();
            lock();
            if( !openDevice()) {
                Helper.runJobOnMainThread(handler, updateFirmwareEvent, "onError", new Class[]{IFingerprintDevice.UpdateFirmwareEvent.enumReason.class}, IFingerprintDevice.UpdateFirmwareEvent.enumReason.ConnectionBroken);
                unlock();
            } else {
                try {
                    final Callable<Void> task = new Callable<Void>() {
                        private final ICommand.IEventListener eventListener = new ICommand.IEventListener() {
                            @Override
                            public void onEvent(Object... args) {
                                // args[0]: 0 = error, 1 = progress, 2 = completed
                                switch ((int) args[0]) {
                                    case 0:
                                        Helper.runJobOnMainThread(handler, updateFirmwareEvent, "onError", new Class[]{IFingerprintDevice.UpdateFirmwareEvent.enumReason.class}, IFingerprintDevice.UpdateFirmwareEvent.enumReason.ConnectionBroken);
                                        break;

                                    case 1:
                                        // For a progress event, args[1] is forwarded as the int
                                        // argument of onProgress.
                                        Helper.runJobOnMainThread(handler, updateFirmwareEvent, "onProgress", new Class[]{int.class}, args[1]);
                                        break;

                                    case 2:
                                        // For a completion event, args[1] carries the boolean
                                        // result, and false is reported as ConnectionBroken.
                                        boolean isUpdateOk = (boolean) args[1];

                                        if (isUpdateOk) {
                                            Helper.runJobOnMainThread(handler, updateFirmwareEvent, "onSucceed", null);
                                        } else {
                                            Helper.runJobOnMainThread(handler, updateFirmwareEvent, "onError", new Class[]{IFingerprintDevice.UpdateFirmwareEvent.enumReason.class}, IFingerprintDevice.UpdateFirmwareEvent.enumReason.ConnectionBroken);
                                        }
                                        break;
                                }
                            }
                        };

                        @Override
                        public Void call() {
                            try {
                                // The finally block closes the device and unlocks, pairing with
                                // the lock taken above. Unlike enrol and authorize, no abort
                                // command is sent.
                                new UpdateFirmwareCommand(_usbDevice, _usbDeviceConnection, eventListener).exec(data);
                            } finally {
                                closeDevice();
                                unlock();
                            }
                            return null;
                        }
                    };

                    ThreadPool._pool.submit(task);

                } catch (Exception e) {
                    Log.i("jdoe", e.getMessage(), e);
                    closeDevice();
                    unlock();
                    // This catch covers a failure to submit the task, and it calls onError
                    // directly on the calling thread rather than through the main-thread handler.
                    updateFirmwareEvent.onError(IFingerprintDevice.UpdateFirmwareEvent.enumReason.Exception);
                }
            }
        }
    }

    @Override
    public String getFirmwareVersion() {
        release();
        Object retval = runCommandOnWorkerThread(GetFirmwareVersionCommand.class, null);
        if (retval != null) {
            byte fw[] = (byte[]) retval;
            // Each signed byte is zero-padded to four digits: fw = {1, 2} gives "0001.0002", and a
            // byte of 200 reads as -56 and prints "-056".
            return String.format("%04d.%04d", fw[0], fw[1]);
        } else
            return null;
    }

    /**
     * A class name that cannot be resolved is logged and yields defaultValue.
     */
    protected <T> T runCommandOnWorkerThread(String classname, T defaultValue, Object... args) {
        T retval = defaultValue;

        try {
            Class clazz = Class.forName(classname);
            retval = runCommandOnWorkerThread(clazz, defaultValue, args);
        } catch (Exception e) {
            Log.i("jdoe", e.getMessage(), e);
        }
        return retval;
    }

    /**
     * Opens the device, builds the command through its (UsbDevice, UsbDeviceConnection)
     * constructor, and invokes its exec(Object[]) on a pool thread while this thread waits. Any
     * failure along the way yields defaultValue, and the finally block closes and unlocks on every
     * path, including the early return.
     */
    protected <T> T runCommandOnWorkerThread(Class clazz, T defaultValue, Object... args) {
        lock();

        try {
            T retval = defaultValue;
            try {
                if (!openDevice()) {
                    return retval;
                }

                final Constructor constructor = clazz.getDeclaredConstructor(UsbDevice.class, UsbDeviceConnection.class);
                final Object object = constructor.newInstance(_usbDevice, _usbDeviceConnection);
                final Method method = clazz.getDeclaredMethod("exec", Object[].class);

                Callable task = new Callable<T>() {
                    @Override
                    public T call() {
                        T retval = defaultValue;
                        try {
                            // Casting args to Object passes the whole array as the single varargs
                            // parameter of exec instead of spreading it into separate arguments.
                            retval = (T) method.invoke(object, (Object) args);
                        } catch (Exception e) {
                            Log.i("jdoe", e.getMessage(), e);
                        }

                        return retval;
                    }

                };

                Future future = ThreadPool._pool.submit(task);
                retval = (T) future.get();
            } catch (Exception e) {
                Log.i("jdoe", e.getMessage(), e);
            }

            return retval;
        } finally {
            closeDevice();
            unlock();
        }
    }

    @Override
    public boolean powerControl(IFingerprintDevice.PowerStatus powerStatus, short timeToIdleModeInMins) {
        release();

        boolean retval = false;

        // The command class name is built from the power status name, so a status whose toString
        // is <name> resolves to com.elrevia.hardware.fingerprint.MicroChip.<name>DeviceCommand. If
        // no such class exists, the result stays false.
        StringBuilder cmd = new StringBuilder("com.elrevia.hardware.fingerprint.MicroChip.");
        cmd.append(powerStatus.toString());
        cmd.append("DeviceCommand");

        // timeToIdleModeInMins is boxed and becomes the only element of the command's exec
        // arguments.
        retval = runCommandOnWorkerThread(cmd.toString(), retval, timeToIdleModeInMins);

        return retval;
    }

    private class LoadTemplateTask implements Callable<List<byte[]>> {
        /**
         * The error code lives in a field because call can return only the list; read it only
         * after future.get has returned.
         */
        public IFingerprintDevice.enumErrorCode _errorCode = IFingerprintDevice.enumErrorCode.UNKNOWN_ERROR;

        private IStorage _storage;

        public LoadTemplateTask(IStorage storage) {
            _storage = storage;
        }

        @Override
        public List<byte[]> call() {
            final List<byte[]> template_list = new ArrayList<byte[]>();
            _errorCode = loadTemplateFromFlash(_storage, template_list);
            return template_list;
        }
    }

    /**
     * Forwards swipe events from the scan command to the fingerprint listener, posting each one to
     * the main-thread handler.
     */
    private class FingerprintSwipeListener implements FingerprintScanModeCommand.ISwipeListener {

        IFingerprintDevice.EventListener _fingerprintEventListener;
        Handler _handler;

        public FingerprintSwipeListener(Handler handler, IFingerprintDevice.EventListener fingerprintEventListener) {
            _fingerprintEventListener = fingerprintEventListener;
            _handler = handler;
        }

        @Override
        public void onFingerOn() {
            // The bitmaps are recycled at the start of each swipe, before _bitmap is handed to
            // onFingerOn.
            recycleBitmaps();

            Helper.runJobOnMainThread(_handler, _fingerprintEventListener, "onFingerOn", new Class[]{Bitmap.class}, _bitmap);
        }

        @Override
        public void onFingerPresent(byte[] buf, int offset) {
            // The image slice at offset is assembled into _bitmap on the scanning thread. Only the
            // listener notification is posted to the handler.
            SensorNative.AssembleImages(_bitmap, buf, offset);

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _fingerprintEventListener.onFingerPresent();
                }
            });
        }

        @Override
        public void onFingerOff(byte[] buf, int offset) {
            // buf and offset are not used here; only the event itself is forwarded.
            Helper.runJobOnMainThread(_handler, _fingerprintEventListener, "onFingerOff", null);
        }

        @Override
        public void onError(int errorcode) {
            Helper.runJobOnMainThread(_handler, _fingerprintEventListener, "onIOError", new Class[]{int.class}, errorcode);
        }
    }
}
