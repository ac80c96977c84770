/*
 * Picture-lock screen that needs a connected BLE fingerprint device: it shows a saved background
 * picture with a FingerNumberView on which the user must reach the saved number, and on CorrectNum
 * it broadcasts "ACTION_BIOPASS_VERIFY_SUCCESS" with the login account ID. initView reads the
 * picture, number, position and failed-try count from the "settings" preferences. It also creates
 * an EnrolBioPassSettingControl whose callbacks connect known devices and show or hide the UI, and
 * it builds a chained fingerprint animation that ends by starting verification.
 * startAuthorizeFunction blocks after three stored failures, connects devices BLEManager already
 * lists, or starts a search. UI work from callbacks goes through handler.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.control.enrol.EnrolBioPassSettingControl;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.FingerNumberView;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.bralaro.ui.component.ScanImageAnimView;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ConnectionListener;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;

import java.util.HashSet;
import java.util.Set;

import utils.AuthFunctionView;
import utils.ControlListener;
import utils.PicLockSettingData;
import utils.QEvent;
import utils.ReusableUtil;

public class PicLockAuthView extends AuthFunctionView {
    public static final String FRAGMENT_TAG = PicLockAuthView.class.getSimpleName();
    private View rootView;
    private ImageView show_pic;
    private TextView message;
    private RelativeLayout decide_area;
    private ImageView signalcircle;
    /**
     * -99999 is the same default used when reading PicLockPosX and PicLockPosY, so it stands for a
     * position that was never saved.
     */
    private float decide_x = -99999, decide_y = -99999;
    private Animation am;
    private FingerNumberView fingernum_view;
    private PicLockSettingData data;
    private boolean is_setting_already;
    /**
     * Set once the stored TryToVerifyTimes count reaches 3; only initView sets it back to false,
     * and it then re-reads the stored count.
     */
    private boolean trytoomanytimes;
    private SharedPreferences settings;
    private ImageView centerfinger;
    private ScanImageAnimView scanimageview;
    private BralaRoAnimDrawable verifingAnim;
    private EnrolBioPassSettingControl control;
    private Context context;
    /**
     * Tracks whether a device is currently connected: connection callbacks and the start path set
     * it, and failure callbacks clear it.
     */
    private boolean connectflag = false;
    public PicLockAuthView(Context context) {
        super(context);
        this.context = context;
    }

    public PicLockAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PicLockAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void initView(final Context context) {
        is_setting_already = false;
        trytoomanytimes = false;
        rootView = View.inflate(context, R.layout.verify_piclock, null);
        // Created inside initView, so it posts to the looper of the thread that runs initView.
        handler = new Handler();
        data = new PicLockSettingData();
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int bkgd_res = settings.getInt("PicLockBackgrouldResID", 0);
        // -1 is the default when no number has been saved.
        int num = settings.getInt("PicLockDecideNum", -1);
        int try_times = settings.getInt("TryToVerifyTimes", 0);
        // The failure count lives in preferences, so a lockout reached earlier still applies after
        // the view is rebuilt.
        if (try_times >= 3) {
            trytoomanytimes = true;
        }
        // The setup counts as complete only when both picture and number are stored. If only a
        // number exists, the default picture is used; if only a picture exists, neither branch
        // runs and data keeps its initial picture.
        if (bkgd_res != 0 && num != -1) {
            data.setPic(bkgd_res);
            data.setNum(num);
            is_setting_already = true;
        } else if (bkgd_res == 0) {
            data.setPic(R.drawable.bio_photo_bkgd_01);
        }

        decide_x = settings.getFloat("PicLockPosX", -99999);
        decide_y = settings.getFloat("PicLockPosY", -99999);

        control = new EnrolBioPassSettingControl(context, false);
        control.setControlListener(new ControlListener() {
            @Override
            public void onInit(final QEvent Status, Object... obj) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Init_Fail and Cancel clear connectflag, but Init_NotYetFound leaves it
                        // unchanged; all three hide the number view and show a red message.
                        if (Status == QEvent.Init_Fail) {
                            connectflag = false;
                            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_not_support), Color.RED, -1);
                            hideUI();
                        } else if (Status == QEvent.Cancel) {// Bluetooth is off
                            connectflag = false;
                            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_open_bt_first), Color.RED, -1);
                            hideUI();
                        } else if (Status == QEvent.Init_NotYetFound) {// can't connect with Bluetooth
                            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_cant_connect), Color.RED, -1);
                            hideUI();
                        }
                    }
                });
            }

            @Override
            public void onProgress(final QEvent Status, Object... obj) {
                // A scan timeout restarts the search, so a timeout alone never ends it.
                if (Status == QEvent.onScanTimeOut) {
                    control.startAuthorize();
                } else {
                    // Any other progress event carries a QBioPass in obj[0]; only devices whose
                    // address is in the saved ConnectedBioPassDevices set are connected, and
                    // others are ignored.
                    final QBioPass qbiopass = (QBioPass) obj[0];
                    if (ConnectedBioPassDevices.contains(qbiopass.getAddress())) {      // connected Bluetooth
                        BLEManager.connectDevice(context, qbiopass, new ConnectionListener() {
                            @Override
                            public void onError(ErrorCode errorCode, String error_message) {        // disconnect with Bluetooth
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The UI is hidden only when BLEManager lists no devices
                                        // at all, so losing one of several devices leaves the
                                        // screen usable.
                                        if (BLEManager.listBioPass().size() == 0) {
                                            connectflag = false;
                                            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_cant_connect), Color.RED, -1);
                                            hideUI();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDisConnection() {          // disconnect with Bluetooth
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BLEManager.listBioPass().size() == 0) {
                                            connectflag = false;
                                            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_cant_connect), Color.RED, -1);
                                            hideUI();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onConnectioned(IFingerprintDevice iFingerprintDevice) {                      // connect with Bluetooth
                                // On the first connection, the status switches to the white
                                // move-to-number prompt and the circle and number view appear.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReusableUtil.Log("Robin", "onConnectioned");
                                        connectflag = true;
                                        ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_move_to_correct), Color.WHITE, -1);
                                        showUI();
                                    }
                                });
                            }

                            @Override
                            public void onAlreadyConnected(IFingerprintDevice iFingerprintDevice) {      // has this Bluetooth devices
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReusableUtil.Log("Robin", "onAlreadyConnected");
                                        connectflag = true;
                                        ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_move_to_correct), Color.WHITE, -1);
                                        showUI();
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onFinish(QEvent Result, Object... obj) {

            }
        });
        // Loaded after the listener is set but before startAuthorizeFunction can start the search
        // whose progress callbacks read it; an empty set means no found device will be connected.
        ConnectedBioPassDevices = settings.getStringSet("ConnectedBioPassDevices", new HashSet<String>());   //all connected devices
        ReusableUtil.Log("Robin", "Bluetooth:" + ConnectedBioPassDevices);
        show_pic = (ImageView) rootView.findViewById(R.verify_piclock.showpic);

        message = (TextView) rootView.findViewById(R.verify_piclock.message);

        decide_area = (RelativeLayout) rootView.findViewById(R.verify_piclock.decide_area);

        fingernum_view = (FingerNumberView) rootView.findViewById(R.verify_piclock.gridnum_view);

        signalcircle = (ImageView) rootView.findViewById(R.verify_piclock.signalcircle);

        centerfinger = (ImageView) rootView.findViewById(R.verify_piclock.center_fingerprint);

        scanimageview = (ScanImageAnimView) rootView.findViewById(R.verify_piclock.scanimageview);

        // Verification is gated behind this chain: the frame animation of centerfinger ends, a
        // NORMAL scan pass runs over the white fingerprint, and then a REVERSE pass runs with the
        // green fingerprint. Only after the second pass finishes does fingernum_view.startVerify
        // run.
        verifingAnim = new BralaRoAnimDrawable((AnimationDrawable) centerfinger.getDrawable()) {
            @Override
            public void onAnimationFinish() {
                centerfinger.setVisibility(View.INVISIBLE);
                scanimageview.setVisibility(View.VISIBLE);
                scanimageview.setBackgroundDrawable(null);
                Bitmap b1 = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.white_fingerprint)).getBitmap();
                scanimageview.playAnimation(b1, 500, ScanImageAnimView.SCAN_METHOD.NORMAL, new ScanImageAnimView.scanfinihlistener() {

                    @Override
                    public void onScanAnimFinish() {
                        // The white fingerprint stays as the background while the green bitmap
                        // plays in reverse over it.
                        scanimageview.setBackgroundResource(R.drawable.white_fingerprint);
                        Bitmap b2 = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ble_green_fingerprint)).getBitmap();
                        scanimageview.playAnimation(b2, 500, ScanImageAnimView.SCAN_METHOD.REVERSE, new ScanImageAnimView.scanfinihlistener() {
                            @Override
                            public void onScanAnimFinish() {
                                scanimageview.setVisibility(View.INVISIBLE);
                                fingernum_view.startVerify();
                            }
                        });
                    }

                });
            }
        };
        // Called last because it uses show_pic, fingernum_view and signalcircle, which are only
        // found above.
        control_set_listener();
    }

    /**
     * Guards the delayed restore after WrongNumber: if a new PushDownStart arrives within the 1000
     * delay it sets this false, so the reset still runs but the circle stays hidden.
     */
    private boolean show_circle = true;

    private void onGrant() {
        String accountID = QAccountManager.getInstance(context).getLoginAccountId();
        Intent intent = new Intent();
        intent.setAction("ACTION_BIOPASS_VERIFY_SUCCESS");
        intent.putExtra("KEY_ACCOUNT_ID", accountID);
        BroadcastReceiveHandler.getInstance().notifyAll(intent);
    }

    /**
     * Applies the saved picture and number, then builds the pulsing circle animation: alpha 0.2 to
     * 1.0 over 1500, reversing endlessly. The same instance is reused by showUI and by every
     * restore below.
     */
    private void control_set_listener() {
        show_pic.setImageResource(data.getPic());
        fingernum_view.setNumber(data.getSelectNum());
        am = new AlphaAnimation(0.2f, 1.0f);
        am.setDuration(1500);
        am.setRepeatCount(Animation.INFINITE);
        am.setRepeatMode(Animation.REVERSE);
        signalcircle.startAnimation(am);


        fingernum_view.setOnResultListener(new FingerNumberView.OnResultListener() {
            @Override
            public void onProgressing(FingerNumberView.MoveResult result) {
                // A press starts the fingerprint animation chain and hides the pulsing circle for
                // as long as the press lasts.
                if (result == FingerNumberView.MoveResult.PushDownStart) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            show_circle = false;
                            signalcircle.setVisibility(View.INVISIBLE);
                            signalcircle.clearAnimation();

                            centerfinger.setVisibility(View.VISIBLE);
                            verifingAnim.start();
                        }
                    });
                } else if (result == FingerNumberView.MoveResult.WrongNumber) {
                    show_circle = true;
                    // The reset waits 1000 so the wrong-number state stays visible before the view
                    // clears.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fingernum_view.reset();

                            if (show_circle) {
                                signalcircle.setVisibility(View.VISIBLE);
                                signalcircle.startAnimation(am);
                            }
                        }
                    }, 1000);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            show_circle = true;
                            signalcircle.setVisibility(View.VISIBLE);
                            signalcircle.startAnimation(am);
                            verifingAnim.stop();

                            scanimageview.setBackgroundDrawable(null);
                            scanimageview.stopAnimation();

                            centerfinger.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onResult(FingerNumberView.MoveResult result) {
                // The success message is shown first, and the grant is delayed by 1000 so it stays
                // visible before the broadcast.
                if (result == FingerNumberView.MoveResult.CorrectNum) {
                    ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_auth_success), Color.GREEN, -1);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onGrant();
                        }
                    }, 1000);
                } else if (result == FingerNumberView.MoveResult.WrongNumber) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The count is re-read from preferences rather than kept in memory,
                            // then incremented and written with commit. For example, a stored 2
                            // becomes 3 and locks the screen, while a stored 0 becomes 1 and only
                            // shows try_again for 800.
                            int trytimes = settings.getInt("TryToVerifyTimes", 0) + 1;
                            settings.edit().putInt("TryToVerifyTimes", trytimes).commit();
                            if (trytimes >= 3) {
                                trytoomanytimes = true;
                                hideUI();
                                ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_try_too_many_times), Color.RED, -1);
                            } else {
                                ReusableUtil.updateStatusTextView(message, context.getString(R.string.try_again), Color.RED, 800);
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_move_to_correct), Color.RED, 200);
                        }
                    });
                }
            }
        });
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Both methods post even when already on the handler thread, so they run after any runnables
     * already queued.
     */
    private void showUI() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                signalcircle.setVisibility(View.VISIBLE);
                signalcircle.startAnimation(am);
                fingernum_view.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideUI() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                signalcircle.setVisibility(View.INVISIBLE);
                signalcircle.clearAnimation();
                fingernum_view.setVisibility(View.INVISIBLE);
            }
        });
    }

    private Set<String> ConnectedBioPassDevices;
    /**
     * True only between startAuthorizeFunction and stopAuthorizeFunction; disconnect callbacks
     * check it so the start sequence is never re-run after a stop.
     */
    private boolean start_flag = false;
    Handler handler;

    @Override
    public void startAuthorizeFunction() {
        // The lockout is checked before control.init, so a locked-out screen starts no BLE work at
        // all.
        if (trytoomanytimes) {
            hideUI();
            ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_try_too_many_times), Color.RED, -1);
        } else {
            control.init();
            start_flag = true;
            if (is_setting_already) {
                // Known devices are connected, and the UI is shown at once without waiting for any
                // connection callback. When the last device is gone while started, the whole start
                // sequence runs again, posted to the handler from the BLE callback.
                if (BLEManager.listBioPass().size() > 0) {      // connect every device the manager already knows
                    for (QBioPass item : BLEManager.listBioPass()) {
                        BLEManager.connectDevice(context, item, new ConnectionListener() {
                            @Override
                            public void onError(ErrorCode errorCode, String error_message) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (start_flag && BLEManager.listBioPass().size() == 0) {
                                            startAuthorizeFunction();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDisConnection() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (start_flag && BLEManager.listBioPass().size() == 0) {
                                            startAuthorizeFunction();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onConnectioned(IFingerprintDevice iFingerprintDevice) {

                            }

                            @Override
                            public void onAlreadyConnected(IFingerprintDevice iFingerprintDevice) {

                            }
                        });
                    }
                    connectflag = true;
                    ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_move_to_correct), Color.WHITE, -1);
                    showUI();
                } else {        // search Bluetooth device
                    // No device is known yet, so a search starts; the UI stays hidden until an
                    // onConnectioned or onAlreadyConnected callback in the control listener shows
                    // it.
                    control.startAuthorize();
                    hideUI();
                }
            } else {
                // Without a saved picture and number the search still starts, but the message asks
                // the user to complete the setup first.
                control.startAuthorize();
                ReusableUtil.updateStatusTextView(message, context.getString(R.string.ble_setting_first), Color.RED, -1);
                hideUI();
            }
        }
    }

    @Override
    public void stopAuthorizeFunction() {
        // The UI is hidden only for a complete setup; an incomplete setup already hid it in
        // startAuthorizeFunction.
        control.stopAuthorize();
        start_flag = false;
        if (is_setting_already) {
            hideUI();
        }

    }
}
