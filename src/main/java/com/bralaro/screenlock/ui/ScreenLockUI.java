/*
 * Shows a full-screen lock overlay window from a service and offers a pager of authentication
 * pages (facial, voice, password, AD), linked to an arc icon gallery, with fingerprint sensors
 * running alongside. Success from any path, whether a fingerprint listener result or a success
 * broadcast delivered to update, ends in onAuthGrant. That method broadcasts success, clears the
 * service's lock state and tears the overlay down through release. One shared instance comes from
 * getInstance, and showScreenLockView must run before any other call because it sets context,
 * rootView and soundPoolManager. Screen on/off, USB and permission broadcasts restart or stop the
 * sensors, while an incoming call or an emergency dial removes the overlay for the time being.
 */
package com.bralaro.screenlock.ui;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.control.verify.VerifyBralaRoFingerprintControl;
import com.bralaro.control.verify.VerifySamsungFingerprintControl;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.SoundPoolManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.screenlock.ui.ScreenLockItem.AuthType;
import com.bralaro.ui.component.ArcGalleryViewPager;
import com.bralaro.ui.component.AuthIconArcAdapter;
import com.bralaro.ui.component.AuthIconArcGallery;
import com.bralaro.ui.component.AuthViewPageAdapter;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import java.util.ArrayList;
import java.util.List;

import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

/**
 * Registered as an Observer of BroadcastReceiveHandler while the overlay is shown, so broadcast
 * intents arrive through update.
 */
class ScreenLockUI implements Observer {

    private static final String TAG = ScreenLockUI.class.getCanonicalName();
    TextView phonecall;
    View rootView;
    Service context;
    protected Button btn_timer;
    /**
     * Order matters: index i is page i of mViewPager and icon i of the gallery, and gallery
     * positions and getCurrentItem() index straight into this list.
     */
    private List<ScreenLockItem> items = new ArrayList<ScreenLockItem>();
    private AuthIconArcGallery arc_icon_gallery;
    private AuthIconArcAdapter arc_icon_adapter;
    private ArcGalleryViewPager mViewPager;
    private AuthViewPageAdapter mAdapter;
    /**
     * Index of the page whose authorization is currently running, so the gallery listener can stop
     * it before starting the newly selected one.
     */
    private int before_select = 0;
    /**
     * True from showScreenLockView until release; ScreenLockUIService reads it to choose between
     * showing the overlay and only resetting it.
     */
    protected boolean hasUI = false;
    Messenger messenger;
    /**
     * Guards onAuthGrant so that only the first success broadcasts and releases, even when
     * fingerprint and another method both succeed.
     */
    private boolean isAuthGrantAlready = false;
    private ImageView fingerprintanim;
    private ImageView fingerprintresult;
    private AnimationDrawable fingerprintAnim;
    private VerifyBralaRoFingerprintControl fingerqcontrol;
    private VerifySamsungFingerprintControl samsungcontrol;
    private ControlListener fingerqcontrollistener;
    private ControlListener samsungcontrollistener;
    private enum FingerType
    {
        SamsungFingerprint,
        BralaRoFingerprint
    }
    private SoundPoolManager soundPoolManager;
    protected Handler mHandler = new Handler();

    private static ScreenLockUI me;

    /**
     * Lazily creates the single instance without synchronization; the same object is reused each
     * time the overlay is shown again.
     */
    public static ScreenLockUI getInstance() {
        if (me == null) {
            me = new ScreenLockUI();
        }
        return me;
    }

    void createItemList() {
        addItem(AuthType.ScreenLockFacial);
        addItem(AuthType.ScreenLockVoice);
        addItem(AuthType.ScreenLockPassword);
        addItem(AuthType.ScreenLockAD);
    }

    /**
     * Clearing first keeps a repeated showScreenLockView from appending a second set of items to
     * the list.
     */
    private void createPage() {
        clearAllItem();
        createItemList();
        initArcPage();
    }

    void addItem(AuthType authtype) {
        items.add(new ScreenLockItem(authtype, context));
    }

    private void clearAllItem() {
        items.clear();
    }

    /**
     * Each item adds its icon and its view in the same loop, which keeps gallery and pager
     * positions aligned one to one.
     */
    private void initArcPage() {
        mAdapter = new AuthViewPageAdapter();

        for (ScreenLockItem item : items) {
            arc_icon_adapter.addItem(item.icon_select_reource());
            mAdapter.addView(item.getView());
        }
        mViewPager.setAdapter(mAdapter);
        arc_icon_gallery.setAdapter(arc_icon_adapter);
        arc_icon_gallery.invalidate();

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // With a single page the gallery listener below never moves between pages, so
                // scrolling starts that page's authorization directly; this can run on every
                // scroll callback.
                if (items.size() == 1) {
                    items.get(0).getView().startAuthorizeFunction();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change restarts the authentication timeout countdown shown on
                // btn_timer.
                AuthTimeoutManager.getInstance(context).resetTimer(true, btn_timer);
                // Syncs the gallery to the pager unless the gallery is mid-roll (it drove the
                // change itself); a flipping pager forces the sync anyway.
                if (!arc_icon_gallery.isRolling() || mViewPager.isFlipping())
                    arc_icon_gallery.setSelection(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        arc_icon_gallery
                .setOnItemReallySelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> apdapterview,
                                               View item_view, int position, long item_id) {
                        mViewPager.setCurrentItem(position, true);
                        // Stops the old page before starting the new one; for example, moving from
                        // page 3 to page 1 stops item 3, starts item 1 and stores 1.
                        items.get(before_select).getView().stopAuthorizeFunction();
                        items.get(position).getView().startAuthorizeFunction();
                        before_select = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> apdapterview) {

                    }
                });
    }

    /**
     * Binds only when no messenger exists yet; messenger is set later, in onServiceConnected, so
     * it stays null until the connection completes.
     */
    private void doBindService(){
        if(messenger == null)
            context.bindService(new Intent(context, ScreenLockService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    /**
     * Closes the service's emergency condition and sends message code 3; if messenger is still
     * null the send throws and the exception is only logged. Emergency_call reopens the condition
     * later.
     */
    private void notifyServiceEmergencyCall(){
        Message msg = Message.obtain();
        msg.what = 3;
        ScreenLockService.emergencyallCondition.close();
        try {
            messenger.send(msg);
        } catch (Exception e) {
            ReusableUtil.Log(TAG, e);
        }
    }

    /**
     * Starts the system emergency dialer, then removes the overlay with temprelease so the dialer
     * can be seen. A background thread polls every 100 ms until the phone package is no longer on
     * top and then reopens the emergency condition. If no dialer activity exists, the condition is
     * reopened at once.
     */
    private void Emergency_call() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            temprelease();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read once before the loop, which sleeps before checking; if the phone app is
                    // not yet on top at that first check, the loop ends after about 100 ms.
                    String topApp = ProcessManager.getTopApplication(context);
                    // wait until the phone app leaves the foreground
                    while(true)
                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            ReusableUtil.Log(TAG, e);
                        }
                        if(!topApp.equals("com.android.phone"))
                            break;
                        topApp = ProcessManager.getTopApplication(context);
                    }
                    ScreenLockService.emergencyallCondition.open();
                }
            }).start();
        } catch (ActivityNotFoundException activityException) {
            ReusableUtil.Log(TAG, activityException);
            ScreenLockService.emergencyallCondition.open();
        }
    }
    void create_phone_view()
    {
        // The emergency button starts disabled and is enabled 3 s later by phonecall_runnable;
        // release cancels that post if the overlay goes away sooner.
        phonecall = (TextView) rootView.findViewById(R.screenlock.emergencycall);
        phonecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                notifyServiceEmergencyCall();
                Emergency_call();
            }
        });

        phonecall.setEnabled(false);
        mHandler.postDelayed(phonecall_runnable, 3000);
    }
    protected Runnable phonecall_runnable = new Runnable() {
        @Override
        public void run() {
            if(phonecall!=null)
                phonecall.setEnabled(true);
        }
    };


	/**
	 * Order matters: the gallery, its adapter and the pager must exist before createPage, and the
	 * fingerprint views before the sensors start. btn_timer is found before the final
	 * setCurrentItem so the timer reset in onPageSelected has its button.
	 */
	private void createView() {
		arc_icon_gallery = (AuthIconArcGallery) rootView.findViewById(R.screenlock.arc_icon);
        arc_icon_adapter = new AuthIconArcAdapter(context);
        mViewPager = (ArcGalleryViewPager) rootView.findViewById(R.screenlock.viewpager);
        fingerprintresult = (ImageView) rootView.findViewById(R.screenlock.result);
        fingerprintanim = (ImageView) rootView.findViewById(R.screenlock.fingerprintanim);
		// The layout's image must hold an AnimationDrawable, otherwise this cast throws.
		fingerprintAnim = (AnimationDrawable) fingerprintanim.getDrawable();
        createPage();

        create_phone_view();

        InitFingerControl();
        StartFingerControl();

        btn_timer = (Button) rootView.findViewById(R.screenlock.btn_timer);


        // Opens on the last page; with four items that is index 3, the AD page that createItemList
        // adds last.
        mViewPager.setCurrentItem(items.size() -1);
	}

	/**
	 * Shows the OK image for 800 ms, then grants access and hides the image.
	 */
	private void fingerprint_success ()
	{
        ReusableUtil.Log(TAG, "fingerprint_success");
		fingerprintresult.setImageResource(R.drawable.popup_screen_fingerprint_ok);
		fingerprintresult.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {	
			
			@Override
			public void run() {
				onAuthGrant();
				
				fingerprintresult.setVisibility(View.INVISIBLE);
			}
		}, 800L);		
		
	}
	/**
	 * Shows the failure image for 800 ms, then hides it and re-arms only the sensor that reported
	 * the failure.
	 */
	private void fingerprint_fail ( final FingerType finger)
	{
		fingerprintresult.setImageResource(R.drawable.popup_screen_fingerprint_no);
		fingerprintresult.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				fingerprintresult.setVisibility(View.INVISIBLE);
		
				if(finger == FingerType.SamsungFingerprint)
					samsungcontrol.triggerSensorToScan();
				else if(finger == FingerType.BralaRoFingerprint)
					fingerqcontrol.triggerSensorToScan();
			}
		}, 800L);		
	}
    /**
     * Controls persist across calls, but listeners are rebuilt only when null; StopFingerControl
     * clears them so the next call creates fresh ones.
     */
    private void InitFingerControl()
    {
       if(fingerqcontrol == null)
            fingerqcontrol = new VerifyBralaRoFingerprintControl(context);

       if(fingerqcontrollistener == null)
        {
            fingerqcontrollistener = new ControlListener() {

                @Override
                public void onProgress(QEvent Status, Object... objects) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn = pm.isScreenOn();
                    // Plays the swipe sound only when a finger touches the sensor and the screen
                    // is on.
                    if (Status == QEvent.onFingerOn && isScreenOn) {
                        soundPoolManager.play(SoundPoolManager.SWIPE_SOUND, 1, 1, 0, 0,
                                1);
                    }
                }

                @Override
                public void onInit(QEvent Status, Object... objects) {

                }

                @Override
                public void onFinish(QEvent Result, Object... objects) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn = pm.isScreenOn();
                    // Results that arrive while the screen is off are dropped: no sound, no grant
                    // and no re-scan.
                    if (isScreenOn) {
                        if (Result == QEvent.onGrant) {
                            soundPoolManager.play(SoundPoolManager.CORRECT_SOUND, 1, 1, 0, 0,
                                    1);
                            fingerprint_success();
                        } else {
                            soundPoolManager.play(SoundPoolManager.INCORRECT_SOUND, 1, 1, 0, 0,
                                    1);
                            fingerprint_fail(FingerType.BralaRoFingerprint);
                        }
                    }
                }
            };
        }
        fingerqcontrol.setControlListener(fingerqcontrollistener);

        // The Samsung control exists only when isS5 holds; on other devices samsungcontrol stays
        // null, and StopFingerControl checks the same condition before touching it.
        if(ReusableUtil.isS5(context))
        {
            if(samsungcontrol == null)
                samsungcontrol = new VerifySamsungFingerprintControl(context);
            if(samsungcontrollistener == null)
            {
                samsungcontrollistener = new ControlListener() {

                    @Override
                    public void onProgress(QEvent Status, Object... objects) {
                    }

                    @Override
                    public void onInit(QEvent Status, Object... objects) {
                    }

                    @Override
                    public void onFinish(QEvent Result, Object... objects) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        boolean isScreenOn = pm.isScreenOn();
                        if (isScreenOn) {
                            // The Samsung control reports success as Auth_Success, while the
                            // BralaRo control uses onGrant.
                            if (Result == QEvent.Auth_Success) {
                                soundPoolManager.play(SoundPoolManager.CORRECT_SOUND, 1, 1, 0, 0,
                                        1);
                                fingerprint_success();
                            } else {
                                soundPoolManager.play(SoundPoolManager.INCORRECT_SOUND, 1, 1, 0, 0,
                                        1);
                                fingerprint_fail(FingerType.SamsungFingerprint);
                            }
                        }
                    }
                };
            }
            samsungcontrol.setControlListener(samsungcontrollistener);
        }
    }

    /**
     * Clears the grant flag, then starts every available sensor; both can be active at once. An
     * empty status message means the BralaRo device is ready. The animation shows only if at least
     * one sensor started.
     */
    private void StartFingerControl() {

        ReusableUtil.Log(TAG, "StartFingerControl");

        isAuthGrantAlready = false;

        boolean isShowFingerprint = false;

        String errorMsg = ReusableUtil.GetDeviceStatusMsg(this.context, QConfig.CheckDeviceType.ALL, null);
        if (errorMsg.isEmpty()) {
            isShowFingerprint = true;
            fingerqcontrol.startAuthorize();
        }

        // The Samsung sensor starts only when the device passes both checks; the BralaRo sensor
        // above depends only on the status message.
        if(ReusableUtil.isS5(context) && ReusableUtil.hasS5Fingerprint(context))
        {
            isShowFingerprint = true;
            samsungcontrol.startAuthorize();
        }


        if(isShowFingerprint)
        {
            fingerprintanim.setVisibility(View.VISIBLE);
            fingerprintanim.invalidate();
            fingerprintAnim.start();
        }
        else
        {
            fingerprintanim.setVisibility(View.INVISIBLE);
            fingerprintanim.invalidate();
        }

    }

    /**
     * Releases soundPoolManager; showScreenLockView creates a new one each time the overlay is
     * shown, and SCREEN_ON each time the screen comes back.
     */
    protected void StopFingerControl() {

        ReusableUtil.Log(TAG, "StopFingerControl");

        // Needs InitFingerControl to have run first; fingerqcontrol is dereferenced without a null
        // check.
        fingerqcontrol.stopAuthorize();
        fingerqcontrollistener = null;

        if(ReusableUtil.isS5(context))
        {
            samsungcontrol.stopAuthorize();
            samsungcontrollistener = null;
        }

        soundPoolManager.release();

		fingerprintanim.setVisibility(View.INVISIBLE);
		fingerprintAnim.stop();

    }
	
	/**
	 * Stores the service as context, inflates and builds the view, restarts the timer, binds to
	 * ScreenLockService, and adds the window last so it appears fully built.
	 */
	public void showScreenLockView(Service context) {
        ReusableUtil.Log(TAG, "showScreenLockView");
		hasUI = true;
		isAuthGrantAlready = false;
		rootView = View.inflate(context, R.layout.screenlock, null);
		this.context = context;
        this.soundPoolManager = new SoundPoolManager(this.context);

        BroadcastReceiveHandler.getInstance().register(this);

		WindowManager.LayoutParams lockViewLayoutParams = new WindowManager.LayoutParams();
		lockViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		lockViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		// API 26 and later refuse TYPE_SYSTEM_ALERT to apps; the overlay type replaces it there.
		lockViewLayoutParams.type = android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		// FLAG_KEEP_SCREEN_ON keeps the display awake for as long as the overlay window is
		// attached.
		lockViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        ReusableUtil.Log("ScreenLockUI", "");
		createView();

        AuthTimeoutManager.getInstance(context).resetTimer(true, btn_timer);

        doBindService();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(rootView, lockViewLayoutParams);

	}

    /**
     * Undoes showScreenLockView: stops broadcasts and sensors, cancels every pending handler post
     * (button enable, fingerprint result delays, lock-scroll grant), removes the window, unbinds,
     * stops ScreenLockUIService, stops the timer and clears hasUI.
     */
    void release() {

        BroadcastReceiveHandler.getInstance().unregister(this);

        StopFingerControl();
        mHandler.removeCallbacksAndMessages(null);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(this.rootView);

        context.unbindService(serviceConnection);
        messenger = null;

        context.stopService(new Intent(context, ScreenLockUIService.class));
        AuthTimeoutManager.getInstance(context).resetTimer(false,btn_timer);
        hasUI = false;

    }

    public boolean hasUI() {
        return hasUI;
    }

    /**
     * Used when the service gets a start command while the overlay is already shown; it only
     * re-allows a grant.
     */
    void reset() {
        isAuthGrantAlready = false;
    }
	
	/**
	 * Removes the overlay and then tells observers with a ScreenLockTempClose broadcast that the
	 * close is temporary.
	 */
	void temprelease() {

        release();

        Intent tempclose = new Intent();
        tempclose
                .setAction("ScreenLockTempClose");
        BroadcastReceiveHandler.getInstance().notifyAll(tempclose);

    }

    /**
     * Calls are idempotent: the first one sets the flag and does the work, and later ones (for
     * example a fingerprint success 800 ms after a password success) only log.
     */
    private void onAuthGrant() {
        ReusableUtil.Log(TAG, "onAuthGrant : " + isAuthGrantAlready);
        if (!isAuthGrantAlready) {
            isAuthGrantAlready = true;

            Intent success = new Intent();
            success.setAction("ScreenLockVerifySuccess");
            BroadcastReceiveHandler.getInstance().notifyAll(success);

			notifyAuthGrant();

            // Drops pending posts such as a second delayed grant before release tears the view
            // down.
            mHandler.removeCallbacksAndMessages(null);

            SharedPreferences settings = context.getSharedPreferences(
                    "settings", 0);
            // Resets the stored failed-attempt counter to 0 after a successful unlock.
            settings.edit().putInt("TryToVerifyTimes", 0).commit();

            ScreenLockUI.this.release();
        }
    }

	/**
	 * Closes the service's lock condition and marks the device as no longer in the lock screen.
	 */
	private void notifyAuthGrant() {
		ScreenLockService.screenLockCondition.close();
		ScreenLockService.isInscreenLock = false;
	}

    /**
     * Observer callback: data is taken to be an Intent. The first chain handles auth results and
     * screen state; the second chain, checked independently, handles USB and permission events.
     */
    public void update(Object data) {
        Intent intent = (Intent) data;
        String action = intent.getAction();

        // Freezes both the pager and the gallery, then grants access after 2 s.
        if (action.equals("ACTION_LOCK_SCROLL")) {
            mViewPager.setPagingEnabled(false);
            arc_icon_gallery.setEnableScroll(false);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    onAuthGrant();
                }

            }, 2000L);
        } else if (action.equals("ACTION_PASSWORD_VERIFY_SUCCESS")) {
            onAuthGrant();
        } else if (action.equals("ACTION_BIOPASS_VERIFY_SUCCESS")) {
            intent.getStringExtra("KEY_ACCOUNT_ID");
            onAuthGrant();
        } else if (action.equals("ACTION_FACIAL_VERIFY_SUCCESS")) {
            intent.getStringExtra("KEY_ACCOUNT_ID");
            onAuthGrant();
        } else if (action.equals("ACTION_FINGER_VERIFY_SUCCESS")) {
            onAuthGrant();
        } else if (action.equals("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS")) {
            onAuthGrant();
        } else if (action.equals("ACTION_VOICE_VERIFY_SUCCESS")) {
            onAuthGrant();
        } else if (action.equals("ACTION_AUTHENTICATION_TIMEOUT")) {
            // lockNow throws SecurityException when the app lacks device admin rights; that
            // failure is only logged.
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                mDPM.lockNow();
            } catch (SecurityException e) {
                ReusableUtil.Log(TAG, "lockNow failed: " + e.getMessage());
            }
        } else if (action.equals("android.intent.action.PHONE_STATE")) {
            Bundle extras = intent.getExtras();
            String state = extras.getString(TelephonyManager.EXTRA_STATE);

            // Only a ringing call acts, removing the overlay temporarily so the call screen can be
            // seen.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                temprelease();
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            ReusableUtil.Log(TAG, "onAuthGrant : _____ACTION_SCREEN_ON_____ ");
            // The sound pool was released by StopFingerControl at SCREEN_OFF, so a new one is made
            // before the sensors restart.
            soundPoolManager.release();
            soundPoolManager = new SoundPoolManager(context);
            StartFingerControl();
            AuthTimeoutManager.getInstance(context).resetTimer(true, btn_timer);
            // Restarts the current page, then jumps to the last page, which is cast to
            // ScreenLockADView; this depends on createItemList adding the AD item last.
            items.get(mViewPager.getCurrentItem()).getView().startAuthorizeFunction();
            mViewPager.setCurrentItem(items.size() - 1);
            ((ScreenLockADView) items.get(mViewPager.getCurrentItem()).getView()).back_to_init_status();
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // Screen off stops both sensors and the active page's authorization.
            StopFingerControl();
            items.get(mViewPager.getCurrentItem()).getView().stopAuthorizeFunction();
        }


        if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
	    {
	        // StartFingerControl re-checks device status itself and hides the animation if no
	        // sensor can start.
	        StartFingerControl();
	    }
	    else if(action.equals("ACTION_GOT_PERMISSION"))
	    {
            // When the device is still not ready after permission is granted, the status message
            // is shown as a toast.
            String errorMsg = ReusableUtil.GetDeviceStatusMsg(this.context, QConfig.CheckDeviceType.ALL, null);
            if (errorMsg.isEmpty()) {
		        StartFingerControl();
	        }
	        else
	        {
                ReusableUtil.ToastAlways(context, errorMsg);
			}
            
	    }
	    else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
	    {
            String errorMsg = ReusableUtil.GetDeviceStatusMsg(this.context, QConfig.CheckDeviceType.ALL, null);
            if (errorMsg.isEmpty()) {
		        StartFingerControl();
			}
	    }

    }
}
