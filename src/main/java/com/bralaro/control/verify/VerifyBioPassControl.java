/*
 * Drives a Bluetooth fingerprint device from setup to a grant, reporting each stage through the
 * inherited onInit, onProgress and onFinish. startAuthorize initialises BLE and either asks for
 * Bluetooth to be enabled or starts a ten-second rescan loop that connects each scanned device.
 * Each Init_Success is shown through createInitRunnable, which starts verify once a device is
 * connected and no grant exists. verify runs authorize on each BLE device in a background task,
 * and fingerEventListener turns device events into progress or finish events, setting the static
 * isGrant on a grant. A touch release after a grant broadcasts the logged-in account ID, and
 * stopAuthorize stops the scan loop and background tasks.
 */
package com.bralaro.control.verify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.elrevia.hardware.DeviceManager;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ConnectionListener;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.InitResultCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;
import com.elrevia.hardware.fingerprint.BLE.ScanDeviceListener;
import com.elrevia.hardware.fingerprint.BLE.StatusListener;
import com.elrevia.hardware.fingerprint.BLE.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import utils.ControlClass;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyBioPassControl extends ControlClass {
    private static final String tag = VerifyBioPassControl.class.getSimpleName();
    /**
     * Gates fingerEventListener: after stopAuthorize, device events are dropped, except
     * onGoodSwipe, which is forwarded regardless.
     */
    private boolean isRunning;
    /**
     * Static, so a grant is shared by every instance; it is reset on each startAuthorize and on a
     * disconnect while BioPass devices remain listed, but not by stopAuthorize.
     */
    private static boolean isGrant = false;

    /**
     * Static set shared by all instances; verify cancels and clears it before adding its new task,
     * so after a verify call it holds only that task.
     */
    private static Set<AsyncTask> verifyAsyncTasks = new HashSet<AsyncTask>();

    private Context context;

    public VerifyBioPassControl(Context context) {
        this.context = context;
    }

    @Override
    public void startAuthorize() {
        ReusableUtil.Log(tag, "startAuthorize");

        isRunning = true;
        isGrant = false;

        InitResultCode initResultCode = BLEManager.initial(context);
        if (initResultCode != InitResultCode.Success) {
            if (initResultCode == InitResultCode.BluetoothNotReady) {
                // statusListener's onEnable calls startAuthorize again once Bluetooth is on, so
                // the flow resumes without another call from the caller.
                BLEManager.requestEnable(context, statusListener);
            }

            onInit(QEvent.Init_Fail, initResultCode);

        } else {
            // Scanning is skipped when some device is already connected; Init_Success still fires
            // so the UI runnable can go straight to verify.
            if(!hasConnected()){
                scanDevice();
            }

            onInit(QEvent.Init_Success);
        }
    }

    /**
     * True when BLEManager lists at least one connected device, whichever control connected it.
     */
    public boolean hasConnected() {
        boolean isConnected = BLEManager.listConnectedDevice().size() > 0;

        Util.LOG("isConnected = " + isConnected);

        return isConnected;
    }

    private void connect(QBioPass device) {
        BLEManager.connectDevice(context, device, connectDeviceListener);
    }

    @Override
    public void stopAuthorize() {
        ReusableUtil.Log(tag, "stopAuthorize");

        isRunning = false;

        BLEManager.stopScan(context);

        for (AsyncTask task : verifyAsyncTasks) {
            task.cancel(true);
        }

        verifyAsyncTasks.clear();

        scanDeviceHandler.removeCallbacksAndMessages(null);

        removeControlListener();
    }

    //region StatusListener
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onError(ErrorCode errorCode, String variable) {
            ReusableUtil.Log(tag, "onError.errorCode = " + errorCode);
        }

        // Reached after requestEnable; restarting startAuthorize re-runs BLE init now that
        // Bluetooth is on.
        @Override
        public void onEnable() {
            ReusableUtil.Log(tag, "onEnable");

            startAuthorize();
        }

        // Bluetooth being turned off ends the session the same way an explicit stopAuthorize does.
        @Override
        public void onDisable() {
            ReusableUtil.Log(tag, "onDisable");

            stopAuthorize();
        }
    };
    //endregion

    //region ScanDeviceListener
    private ScanDeviceListener scanDeviceListener = new ScanDeviceListener() {

        @Override
        public void onError(ErrorCode resultCode, String address) {
            ReusableUtil.Log(tag, "onError.resultCode = " + resultCode);
        }

        // Init_Success is reported before connecting so the init runnable, now seeing a found but
        // unconnected device, shows the connecting text.
        @Override
        public void onScanDevice(QBioPass device) {
            ReusableUtil.Log(tag, "onScanDevice.device = " + device.getName());

            onInit(QEvent.Init_Success);

            connect(device);
        }
    };

    /**
     * Clearing pending callbacks first keeps a single rescan loop even if scanDevice is called
     * again. The runnable reposts itself before scanning, so scans repeat every 10 seconds until
     * stopAuthorize clears the handler; nothing here stops the loop on connection.
     */
    public void scanDevice() {
        scanDeviceHandler.removeCallbacksAndMessages(null);
        scanDeviceHandler.post(new Runnable() {
            @Override
            public void run() {
                // rescan every 10 seconds
                scanDeviceHandler.postDelayed(this, 10000L);

                BLEManager.scanDevice(context, scanDeviceListener, null);
            }
        });
    }

    /**
     * createInitRunnable uses this to choose between the searching and connecting messages.
     */
    public boolean isFound() {
        // listFoundDevice leaves connected devices out, and those were found too.
        boolean isFound = BLEManager.listFoundDevice(context).size() > 0 || hasConnected();

        return isFound;
    }
    //endregion

    //region ConnectionListener
    private ConnectionListener connectDeviceListener = new ConnectionListener() {
        @Override
        public void onError(ErrorCode resultCode, String address) {
            ReusableUtil.Log(tag, "onError.resultCode = " + resultCode);
        }

        // Init_Success is reported again so the init runnable, now seeing a connected device,
        // starts verify.
        @Override
        public void onConnectioned(IFingerprintDevice device) {
            ReusableUtil.Log(tag, "onConnectioned");

            onInit(QEvent.Init_Success);
        }

        // A grant is dropped only while BLEManager still lists some BioPass device; if that list
        // is empty, isGrant keeps its value.
        @Override
        public void onDisConnection() {
            ReusableUtil.Log(tag, "onDisConnection");

            if(BLEManager.listBioPass().size()>0){
                isGrant = false;
            }
        }

        // No event is reported for a device that was already connected.
        @Override
        public void onAlreadyConnected(IFingerprintDevice device) {}
    };
    //endregion

    //region verify
    private Handler scanDeviceHandler = new Handler();

    /**
     * An existing grant is reported as Auth_Success at once, yet a new authorize round still
     * starts, so a later grant or failure can follow. Earlier tasks are cancelled and the set
     * cleared before the new task is added.
     */
    public void verify() {
        ReusableUtil.Log(tag, "verify.isGrant = " + isGrant);

        if (isGrant) {
            onFinish(QEvent.Auth_Success);
        }

        for (AsyncTask t : verifyAsyncTasks) {
            t.cancel(true);
        }

        verifyAsyncTasks.clear();

        verifyAsyncTasks.add(new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                // Cancellation is checked once before work starts; an authorize call already in
                // progress runs on until it returns.
                if (!isCancelled()) {

                    List<IFingerprintDevice.enumErrorCode> errorCodeList = new ArrayList<IFingerprintDevice.enumErrorCode>();

                    for(QBioPass bioPass: BLEManager.listBioPass()){
                        ReusableUtil.Log(tag, "bioPass.getAddress() = " + bioPass.getAddress());
                    }

                    // authorize runs on each listed BLE device in turn, with fingerEventListener
                    // receiving their events; the results are collected to judge the round as a
                    // whole.
                    for (IFingerprintDevice device : DeviceManager.listBLEDevice(context)) {

                        IFingerprintDevice.enumErrorCode result = device.authorize(fingerEventListener);

                        ReusableUtil.Log(tag, "verify.result = " + result);

                        errorCodeList.add(result);
                    }

                    // Example: three devices returning two failure codes and one SUCCEED report
                    // nothing here; if none succeed, or no device is listed and the list is empty,
                    // onIOError is reported, provided the control is still running and the task
                    // was not cancelled.
                    if (isRunning && !isCancelled() && !errorCodeList.contains(IFingerprintDevice.enumErrorCode.SUCCEED)) {
                        onProgress(QEvent.onIOError);
                    }
                }

                return null;
            }
        }.execute());
    }

    /**
     * Reads the static flag, so it reflects a grant made through any instance.
     */
    public boolean isVerify() {
        return isGrant;
    }

    /**
     * Returns a new listener on each call; only ACTION_UP is handled. Returning false leaves the
     * event unconsumed, so the view's own touch handling still runs.
     */
    public View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        ReusableUtil.Log(tag, "ACTION_UP");

                        if (isVerify()) {
                            onGrant();
                        }

                        break;
                    }
                }

                return false;
            }
        };
    }

    /**
     * The account ID comes from the account manager's current login, not from the userId the
     * device reported; the intent goes to every receiver registered with BroadcastReceiveHandler.
     */
    public void onGrant() {
        String accountID = QAccountManager.getInstance(context).getLoginAccountId();

        Intent intent = new Intent();
        intent.setAction("ACTION_BIOPASS_VERIFY_SUCCESS");
        intent.putExtra("KEY_ACCOUNT_ID", accountID);
        BroadcastReceiveHandler.getInstance().notifyAll(intent);

    }
    //endregion

    //region EventListener
    protected IFingerprintDevice.EventListener fingerEventListener = new IFingerprintDevice.EventListener() {

        // Each callback below forwards its event only while isRunning, apart from onGoodSwipe.
        @Override
        public void beforeIOStarts() {
            ReusableUtil.Log(tag, "beforeIOStarts");

            if (isRunning) {
                onProgress(QEvent.beforeIOStarts);
            }
        }

        @Override
        public void onEnrolCompleted() {
            ReusableUtil.Log(tag, "onEnrolCompleted");

            if (isRunning) {
                onProgress(QEvent.onEnrolCompleted);
            }
        }

        @Override
        public void onFingerOn(Bitmap fpImage) {
            ReusableUtil.Log(tag, "onFingerOn");

            if (isRunning) {
                onProgress(QEvent.onFingerOn, fpImage);
            }
        }

        @Override
        public void onFingerPresent() {
            if (isRunning) {
                onProgress(QEvent.onFingerPresent);
            }
        }

        @Override
        public void onIOCompleted() {
            ReusableUtil.Log(tag, "onIOCompleted");

            if (isRunning) {
                onProgress(QEvent.onIOCompleted);
            }
        }

        // The numeric device code is only logged; listeners get the generic onIOError event.
        @Override
        public void onIOError(int errorCode) {
            ReusableUtil.Log(tag, "onIOError = " + errorCode);

            if (isRunning) {
                onProgress(QEvent.onIOError);
            }
        }

        @Override
        public void onProcessing() {
            ReusableUtil.Log(tag, "onProcessing");

            if (isRunning) {
                onProgress(QEvent.onProcessing);
            }
        }

        @Override
        public void onStartAuthorizing() {
            ReusableUtil.Log(tag, "onStartAuthorizing");

            if (isRunning) {
                onProgress(QEvent.onStartAuthorizing);
            }
        }

        @Override
        public void onStartEnrolling() {
            ReusableUtil.Log(tag, "onStartEnrolling");

            if (isRunning) {
                onProgress(QEvent.onStartEnrolling);
            }
        }

        @Override
        public void onStopAuthorizing() {
            ReusableUtil.Log(tag, "onStopAuthorizing");

            if (isRunning) {
                onProgress(QEvent.onStopAuthorizing);
            }
        }

        @Override
        public void onStopEnrolling() {
            ReusableUtil.Log(tag, "onStopEnrolling");

            if (isRunning) {
                onProgress(QEvent.onStopEnrolling);
            }
        }

        @Override
        public void onFingerOff() {
            ReusableUtil.Log(tag, "onFingerOff");

            if (isRunning) {
                onProgress(QEvent.onFingerOff);
            }
        }

        // A rejected finger ends the attempt with Auth_Fail; createFinishRunnable then shows the
        // failure text and starts verify again.
        @Override
        public void onForbid(Bitmap bmp, int imgWidth, int imgHeight, long templateSize, int quality) {
            ReusableUtil.Log(tag, "onForbid");

            if (isRunning) {
                onFinish(QEvent.Auth_Fail, bmp, imgWidth, imgHeight, templateSize, quality);
            }
        }

        // Forwarded even when not running, and as a finish event rather than progress.
        @Override
        public void onGoodSwipe(Bitmap fpImage, int swipeIndex, int fingerNo, int score, long durationInThousandSecond) {
            ReusableUtil.Log(tag, "onGoodSwipe");

            onFinish(QEvent.onGoodSwipe, fpImage, swipeIndex, fingerNo, score, durationInThousandSecond);
        }

        @Override
        public void onQuestionSwipe(Bitmap bmp, int imgWidth, int imgHeight, long templateSize) {
            ReusableUtil.Log(tag, "onQuestionSwipe");

            if (isRunning) {
                onProgress(QEvent.onQuestionSwipe, bmp, imgWidth, imgHeight, templateSize);
            }
        }

        // isGrant is set after onFinish is called, so code run inside that onFinish call still
        // reads isVerify() as false.
        @Override
        public void onGrant(Bitmap bmp, int imgWidth, int imgHeight, int isQuality, long templateSize, int maxMatchedscore, String userId) {
            ReusableUtil.Log(tag, "Auth_Success");

            if (isRunning) {
                ReusableUtil.Log(tag, "Auth_Success");

                onFinish(QEvent.Auth_Success, bmp, imgWidth, imgHeight, isQuality, templateSize, maxMatchedscore);

                isGrant = true;
            }
        }
    };
    //endregion

    //region utils
    public Runnable createInitRunnable(final TextView txtStatusView, QEvent event, Object[] args) {
        // The status text follows a ladder: nothing found gives the searching text, found but not
        // connected gives connecting, connected without a grant starts verify and asks for a
        // swipe, and granted prompts to unlock. Each Init_Success from startAuthorize, scanning or
        // connecting re-runs this check, so the UI moves down the ladder as events arrive.
        return new Runnable() {
            @Override
            public void run() {
                if (event == QEvent.Init_Success) {
                    if (!isFound()) {
                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.search_device), Color.GRAY, -1);
                    } else if (!hasConnected()) {
                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.connecting_device), Color.GRAY, -1);
                    } else if (!isVerify()){
                        // Each Init_Success while connected and ungranted starts a fresh round,
                        // which cancels the previous task.
                        verify();

                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.swipe_biopass_to_verify), Color.GRAY, -1);
                    } else {
                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.swipe_screen_to_unlock), Color.GREEN, -1);
                    }

                } else {
                    // Any event other than Init_Success is treated as a failure whose first extra
                    // argument must be an InitResultCode, as startAuthorize supplies.
                    InitResultCode resultCode = (InitResultCode) args[0];
                    ReusableUtil.Log(tag, "resultCode = " + resultCode);

                    // Codes other than the two named ones fall through to the unknown-error text.
                    switch (resultCode) {
                        case BluetoothNotReady : {
                            ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.bt_not_ready), Color.RED, -1);
                            break;
                        }
                        case SystemNotSupport : {
                            ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.system_not_support), Color.RED, -1);
                            break;
                        }
                        default : {
                            ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.unknow_error), Color.RED, -1);
                            break;
                        }
                    }
                }
            }
        };
    }

    public Runnable createProgressRunnable(final TextView txtStatusView, QEvent reason, Object[] args) {
        // Only onIOError changes the text; all other progress events leave it as it is.
        return new Runnable() {
            @Override
            public void run() {
                switch (reason) {
                    case onIOError: {
                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.io_error), Color.RED, -1);
                        break;
                    }
                    default : {
                        break;
                    }
                }
            }
        };
    }

    public Runnable createFinishRunnable(final TextView txtStatusView, QEvent result, Object[] args) {
        // Auth_Fail shows the failure text with 1000 in place of -1 as the last argument and
        // starts a new verify round at once, so failed swipes keep looping until a grant or
        // stopAuthorize; other finish events, including onGoodSwipe, change nothing here.
        return new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case Auth_Success : {
                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.swipe_screen_to_unlock), Color.GREEN, -1);
                        break;
                    }
                    case Auth_Fail : {
                        ReusableUtil.updateStatusTextView(txtStatusView, context.getString(R.string.identified_fail), Color.RED, 1000);

                        verify();

                        break;
                    }
                    default : {
                        break;
                    }
                }
            }
        };
    }
    //endregion

}
