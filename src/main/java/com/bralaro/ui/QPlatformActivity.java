/*
 * Runs the main screen shown after login. onCreate sets up the account and device managers, the
 * shared "Settings" preferences, background services, the left drawer menu and a broadcast
 * observer, then tries to bind the attached USB device to the server. Binding takes two
 * asynchronous web calls: check_device_status, then binding_device, each answered through update()
 * as ACTION_WEB_SERVICE_RESULT. The activity finishes itself when the login account is gone, when
 * another app comes to the top, on home or recent-apps, or on screen off. The static flag
 * QConfig.QFeature.IsRequestDeviceAdminFromScreenLock, set while device-admin rights are being
 * requested, keeps it alive meanwhile.
 */
package com.bralaro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaro.ad.ADService;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.manager.UpdateManager;
import com.bralaro.qcontacts2.QContactUtil;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.FWUpdate;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.qplatform.RequestAddAdministratorActivity;
import com.bralaro.service.WatchService;
import com.bralaro.webservcie.ServiceCaller;
import com.zenmelix.drawer.DragLayout;
import com.zenmelix.drawer.DraggedDrawer;
import com.elrevia.hardware.USBManager;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import java.util.Map;

import utils.LoginUtils;
import utils.ReusableUtil;
import utils.SwitchPage;

public class QPlatformActivity extends FragmentActivity implements Observer
{    
    /**
     * Set once in onCreate from ReusableUtil.isBralaroInstall.
     */
    boolean isBralaroInstall = false;
    private TextView version_text;
    private FrameLayout mainLayout;
    /**
     * The last logout dialog shown, kept so the reset button can tell whether one is already on
     * screen.
     */
    private AlertDialog LogoutDialog;
    private String TAG = QPlatformActivity.class.getSimpleName();
    private FragmentActivity activity;
    
    private TextView userNameTextView;
    private TextView idTextView;
    
    private LinearLayout settings_layout;
    private ImageButton settings_btn;
    private LinearLayout share_layout;
    private ImageButton share_btn;
    private LinearLayout reset_layout;
    private ImageButton reset_btn;
    
    private QAccountManager qAccountManager;    
    private QDeviceManager qDeviceManager;
    /**
     * Both refer to the "Settings" file opened in onCreate. The single editor is reused for every
     * write, and each write is followed by commit().
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor edit;
    /**
     * The last check_device_status task. autoBindDeviceToServer reads its status so it never
     * starts a second check while one is running.
     */
    private AsyncTask checkDeviceStatusTask = null;     
    
    /**
     * Created in onCreate with a Handler on the UI thread, and stopped in onStop only when the
     * activity is finishing.
     */
    private FWUpdate fwUpdate;
    UpdateManager updateManager;
    /**
     * The drawer container and its left drawer, used by the drawer listener and by openDrawer and
     * closeAllDrawers.
     */
    DragLayout mLayout;       
    DraggedDrawer leftDrawer; 
     
    @Override   
    public void onCreate(Bundle savedInstanceState) 
    {                           
        ReusableUtil.Log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        activity = this;  
        
        // Must come before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.ui_qplatform_activity);
        mainLayout = (FrameLayout) findViewById(R.qplatform_activity.main);
        
        // These must be assigned before syncContactsPublicKey and the button setup run, because
        // both read settings and the managers.
        qAccountManager = QAccountManager.getInstance(this);
        qDeviceManager = QDeviceManager.getInstance(this);              
        settings = getSharedPreferences("Settings", 0);
        edit = settings.edit();   
        
        QContactUtil.CreateSyncAccount(this);
        syncContactsPublicKey();
        
        // Starts the watch and ad services. Calling startService again on a service that is
        // already running does not create a second instance.
        startService(new Intent(this, WatchService.class));
        startService(new Intent(this, ADService.class));
        
        // Each new Handler() binds to the calling thread's looper, which here is the UI thread, so
        // these managers post back to the UI.
        updateManager = new UpdateManager(this, new Handler());
        fwUpdate = new FWUpdate(this, new Handler());
        
        SwitchPage.switchPage(activity, SwitchPage.Page.QPlatform);
        
        ReusableUtil.RequestPermission(this); 
        
        isBralaroInstall = ReusableUtil.isBralaroInstall(activity); 
        
        //version
        version_text = (TextView) findViewById(R.qplatform_activity.version_text);
        version_text.setText("V" + ReusableUtil.GetVersionName(this));
        ReusableUtil.ChangeDebugModeDescription(this,QConfig.IS_DEBUG);
       
        
        //left menu
        userNameTextView = (TextView)findViewById(R.qplatform_activity.userNametextView);
        idTextView = (TextView)findViewById(R.qplatform_activity.idTextView);
        ImageView logo = (ImageView)findViewById(R.qplatform_activity.imageView1);
        // The logo view is handed to ReusableUtil, which attaches the debug-mode listener to it.
        ReusableUtil.RegisterChangeDebugModeListener(this,logo);
        
        mLayout = (DragLayout) findViewById(R.qplatform_activity.drawer_layout);
        leftDrawer = (DraggedDrawer) findViewById(R.qplatform_activity.left_big);       
        // While the drawer is opening or open, the main content is disabled so touches can't reach
        // the views under the drawer. It is enabled again only on onDrawerClosed.
        mLayout.setDrawerListener(new DragLayout.DrawerListener()
        {            
            @Override
            public void onDrawerStateChanged(int newState)
            {
                ReusableUtil.Log(TAG, "onDrawerStateChanged = " + newState);
            }           
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                ReusableUtil.Log(TAG, "onDrawerSlide");
            }            
            @Override
            public void onDrawerOpening(View drawerView)
            {
                ReusableUtil.Log(TAG, "onDrawerOpening");
                ReusableUtil.enableDisableViewGroup(mainLayout, false);
            }            
            @Override
            public void onDrawerOpened(View drawerView)
            {
                ReusableUtil.Log(TAG, "onDrawerOpened");
                ReusableUtil.enableDisableViewGroup(mainLayout, false); 
            }            
            @Override
            public void onDrawerClosed(View drawerView)
            {
                ReusableUtil.Log(TAG, "onDrawerClosed");    
                ReusableUtil.enableDisableViewGroup(mainLayout, true);
            }
        });
        
        // Registers this activity as an Observer, so broadcasts reach update(). onStop unregisters
        // it, but only when the activity is finishing.
        BroadcastReceiveHandler.getInstance().register(this);
        setSettingsButton();
        setShareButton();
        setResetButton();
        updateLeftMenuAccountData();
        
        // This is the first binding attempt. update() tries again on a USB attach or when
        // permission is granted.
        autoBindDeviceToServer();
    }       
    
    /**
     * A running check blocks a new one, but a finished or failed check does not. If the call
     * throws, checkDeviceStatusTask keeps its old value, so the next trigger can try again.
     */
    private void autoBindDeviceToServer()
    {
        // auto binding fqdevice to server, skipped when:
        // 1. a device status check is already running
        // 2. the device is not attached
        // 3. the device has no USB permission
        // 4. the network is not available
        // 5. the account is not a BralaRo user
        // 6. the device serial number is already verified
        
        if (checkDeviceStatusTask == null || checkDeviceStatusTask.getStatus() != AsyncTask.Status.RUNNING)
        {          
            if (USBManager.isDeviceAttached(this) && USBManager.hasPermission(this) &&
                ReusableUtil.isNetworkAvailable(this) &&
                QAccountManager.getInstance(this).isBralaRoUser())
            {
                // The server is contacted only when the device serial number fails local
                // verification. A serial that verifies makes this method do nothing.
                if (SNManager.findSNManager(this, "").verify(qDeviceManager.getSerialNumber()) == false)
                {                  
                    try
                    {
                        String login_account_id = QAccountManager.getInstance(this).getLoginAccountId();                  
                        // The result is not returned here. It comes back later through update(),
                        // where a successful check_device_status goes on to start binding_device.
                        checkDeviceStatusTask = ServiceCaller.getInstance().check_device_status(this,
                            "",
                            qDeviceManager.getSerialNumber(),
                            "",
                            "",
                            login_account_id);
                    } 
                    catch (Exception e)
                    {
                        ReusableUtil.Log(TAG, e);
                    }                    
                }
            }
        }  
    }
    
    /**
     * Fills the drawer header with the nickname and an ID. The ID is the mobile number, or the
     * email when the mobile is empty. For example, mobile "" and a stored email show "ID:"
     * followed by the email.
     */
    private void updateLeftMenuAccountData()
    {
        ReusableUtil.Log(TAG, "updateLeftMenuAccountData");
        
        String mobile = qAccountManager.getMobile();
        String email = qAccountManager.getEmail();
        String nickName = qAccountManager.getNickName();
        String id = mobile;
        
        // isEmpty() requires getMobile() to return a non-null string.
        if (mobile.isEmpty() == true)
        {
            id = email;
        }
        
        ReusableUtil.Log(TAG, "qAccountManager.getMobile() = " + mobile);
        ReusableUtil.Log(TAG, "qAccountManager.getEmail() = " + email);
        ReusableUtil.Log(TAG, "qAccountManager.getNickName() = " + nickName);
        ReusableUtil.Log(TAG, "id = " + id);
        // String concatenation turns a null nickname into the text "null" rather than throwing.
        userNameTextView.setText(""+nickName);
        idTextView.setText("ID:"+id);
    }
    
    /**
     * Makes the whole settings row act as one control: the row and its image button set each
     * other's pressed state, and lifting a finger on the row clicks the button. Every touch
     * listener returns false, so normal view handling still runs afterwards.
     */
    private void setSettingsButton()
    {
        settings_layout = (LinearLayout) findViewById(R.qplatform_activity.settings_layout);
        settings_layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {                                      
                    // settings_btn is assigned further down in this method. That works because
                    // this code runs only on a touch, after setup has finished.
                    settings_btn.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {               
                    settings_layout.setPressed(false);
                    // Forwards the tap to the button, so lifting anywhere on the row opens
                    // settings.
                    settings_btn.performClick();                    
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    
                }
                
                ReusableUtil.Log(TAG, "onTouch event = " + event.getAction());
                return false;                               
            }
        });
        
        settings_btn = (ImageButton) findViewById(R.qplatform_activity.settings_but);
        settings_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ReusableUtil.Log(TAG, "onClick");
                SwitchPage.switchPageFromLeft(QPlatformActivity.this, SwitchPage.Page.Setting); 
                // false closes the drawer at once, without animation, as the new page opens.
                closeAllDrawers(false);
            }
        });      
        settings_btn.setOnTouchListener(new View.OnTouchListener()
        {            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {                       
                    settings_layout.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {                                   
                    settings_layout.setPressed(false);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                   
                }
     
                return false;                               
            }
        });   
    }
    
    /**
     * Wires the logout row the same way as the settings row, except that the button's own
     * ACTION_UP also calls performClick.
     */
    private void setResetButton()
    {
        reset_layout = (LinearLayout) findViewById(R.qplatform_activity.reset_layout);
        reset_layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {            
                    reset_btn.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {                
                    reset_layout.setPressed(false);
                    reset_btn.performClick(); 
               

                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    
                }
                
                ReusableUtil.Log(TAG, "onTouch event = " + event.getAction());
                return false;                               
            }
        });
        
        reset_btn = (ImageButton) findViewById(R.qplatform_activity.reset_btn);
        reset_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks can arrive from the row, from the button's touch listener and from normal
                // click handling. This check ignores any click while a logout dialog is already
                // showing, so dialogs never stack.
                if (LogoutDialog == null || LogoutDialog.isShowing() == false)
                { 
                    ReusableUtil.Log(TAG, "onClick");                
                    closeAllDrawers(false);
                    // Keeps the returned dialog so the check above can see whether it is still
                    // showing.
                    LogoutDialog = ReusableUtil.showLogoutDialog(QPlatformActivity.this);               
                   
                }
            }
        });      
        reset_btn.setOnTouchListener(new View.OnTouchListener()
        {            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {                       
                    reset_layout.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {                                    
                    reset_layout.setPressed(false);
                    reset_btn.performClick();
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    
                }
                                
                return false;                               
            }
        });        
    }
    
    /**
     * Both calls pass animate straight to DragLayout: true slides the drawer, false snaps it into
     * place.
     */
    public void openDrawer(boolean animate)
    {
        mLayout.openDrawer(leftDrawer, animate);
    }
    
    public void closeAllDrawers(boolean animate){
        mLayout.closeAllDrawers(animate);
    }
    
    /**
     * Same row-and-button pairing as the settings row, opening the share page and closing the
     * drawer instantly.
     */
    private void setShareButton()
    {
        share_layout = (LinearLayout) findViewById(R.qplatform_activity.share_layout);
        share_layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {            
                    share_btn.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {              
                    share_layout.setPressed(false);
                    share_btn.performClick();
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    
                }
                
                ReusableUtil.Log(TAG, "onTouch event = " + event.getAction());
                return false;                               
            }
        });
        
        share_btn = (ImageButton) findViewById(R.qplatform_activity.share_but);
        share_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ReusableUtil.Log(TAG, "onClick");
                SwitchPage.switchPageFromLeft(QPlatformActivity.this, SwitchPage.Page.ShareInputMessageWithApp); 
                closeAllDrawers(false);
            }
        });      
        share_btn.setOnTouchListener(new View.OnTouchListener()
        {            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {            
                    share_layout.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    
                    share_layout.setPressed(false);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    
                }
                                    
                return false;                               
            }
        });        
    }
   
    /**
     * Syncs the contact list at most once every three days, and only when the user allows contact
     * updates.
     */
    private void syncContactsPublicKey()
    {
        boolean isAllowUpdateContacts = settings.getBoolean(QConfig.isAllowUpdateContacts, false);
        ReusableUtil.Log(TAG, "isAllowUpdateContacts = " + isAllowUpdateContacts);                  
        if (isAllowUpdateContacts == true)
        {
            long lastSyncTime = settings.getLong(QConfig.kaySyncContactPublicKeyTime, 0);
            long now = System.currentTimeMillis();
            // Integer division truncates to whole days. For example, 259,199,999 ms gives 2 and no
            // sync, while 259,200,000 ms gives 3 and a sync. With no stored time the default 0
            // counts from the epoch, so the first run always syncs. A clock set back makes the
            // value negative, which skips the sync.
            long day = (now - lastSyncTime) / 1000 / 60 / 60 / 24; 
            ReusableUtil.Log(TAG, "day = " + day);
            if (day >= 3)
            {                
                // The timestamp is saved before the sync starts, so a sync that fails still waits
                // another three days.
                edit.putLong(QConfig.kaySyncContactPublicKeyTime, now).commit();                
                QContactUtil.SyncContactList(this);
            }
        }
    }
    
    @Override
    public void finish()
    {
        super.finish();
        ReusableUtil.Log(TAG, "finish");  
        // Runs on every path that finishes this activity, including the finish calls in onResume,
        // onStop and update.
        ServiceCaller.getInstance().cancelTask();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();  
        // If the account was logged out while the activity was in the background, coming back to
        // it closes it.
        if (QAccountManager.getInstance(this).isHasLoginAccount() == false)
        {
            finish();
        }
    } 
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();      
        ReusableUtil.Log(TAG, "onDestroy");          
    }
    
    @Override
    protected void onStop() 
    {
        // Decides whether leaving the screen should end the activity, and releases resources once
        // it is finishing.
        ReusableUtil.Log(TAG, "onStop");    
        super.onStop();
        
        SharedPreferences settings = activity.getSharedPreferences("Settings", 0);            
        SharedPreferences.Editor edit = settings.edit();
        // This local settings object reads the same "Settings" file as the field. DEBUG_CLICK_CNT
        // is reset to 0 each time the screen stops, unless debug mode is already on.
        boolean isEnableDebugMode = settings.getBoolean("IS_ENABLE_DEBUG_MODE", false);
        if (isEnableDebugMode == false) 
        {
            edit.putInt("DEBUG_CLICK_CNT", 0).commit();
        }            
                     
        //Finish activity    
        String topAppName = ProcessManager.getTopApplication(activity);
        ReusableUtil.Log(TAG, "topAppName = " + topAppName);
        
        boolean isTopAppIsQApp = ReusableUtil.isTopAppIsQApp(this);                                   
        if (isTopAppIsQApp == false)    
        {
            // The activity finishes whenever the top app is not one of this app's own. The one
            // exception is a pending admin request with com.android.settings or
            // com.android.systemui on top, which leaves it running so the device-admin prompt can
            // complete.
            if (QConfig.QFeature.IsRequestDeviceAdminFromScreenLock == false || 
                (topAppName.equals("com.android.settings") == false && topAppName.equals("com.android.systemui") == false))
            {
                ReusableUtil.Log(TAG, "finish();");
                finish();
            }    
        }
        
        // This is true on this pass if finish() was just called above, or if something finished
        // the activity earlier.
        if (isFinishing() == true) 
        {
            updateManager.stopService();
            fwUpdate.stopService();
            ReusableUtil.playPowerNotify(this);
            // Finishes any activity this one started with request code 2.
            finishActivity(2);
            // Stops the 50 ms polling loop and any queued work, so no Runnable keeps a finished
            // activity alive. The static admin flag is cleared for the same reason.
            avoidAdminToSettingsHandler.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
            BroadcastReceiveHandler.getInstance().unregister(this);
            QConfig.QFeature.IsRequestDeviceAdminFromScreenLock = false;
        }
    }   

    /**
     * Created at field initialisation on the UI thread, so the polling runnable runs on the UI
     * thread.
     */
    private Handler avoidAdminToSettingsHandler = new Handler();
    // Keeps the system bar hidden while settings or this app is on top; otherwise gives up the admin request and finishes
    private Runnable avoidAdminToSettingsRunnable = new Runnable()
    {            
        @Override
        public void run()
        {
            try
            {
                String topAppName = ProcessManager.getTopApplication(QPlatformActivity.this);
                boolean isRequestAddAdminPackageName = topAppName.equals("com.android.settings");
                boolean isMe = topAppName.equals(QPlatformActivity.this.getPackageName());
                
                if (isRequestAddAdminPackageName == true || isMe == true)
                {                    
                    ReusableUtil.hideSystemBar(QPlatformActivity.this);
                    // The check runs again every 50 ms, about twenty times a second. The loop ends
                    // on the first poll where settings or this app is not on top. It also ends
                    // when requestAddDeviceAdmin, update() or onStop removes the callbacks.
                    avoidAdminToSettingsHandler.postDelayed(this, 50);
                }
                else
                {
                    // The user has left for another app, so the pending admin request is dropped
                    // before the activity finishes.
                    QConfig.QFeature.IsRequestDeviceAdminFromScreenLock = false;
                    finish();
                }
            }
            catch (Exception e)
            {    
                // An exception ends the loop without rescheduling, and the activity stays open.
                ReusableUtil.Log(TAG, e);                
            }
        }
    };
    
    /**
     * Does nothing if device-admin rights are already active. Otherwise it opens the request
     * screen and sets the static flag, which stops onStop from finishing the activity while that
     * screen is up.
     */
    private void requestAddDeviceAdmin()
    {
        boolean isActiveAdmin = ReusableUtil.isActiveAdmin(this);
        if (isActiveAdmin == false)
        {
            ReusableUtil.Log(TAG, "requestAddDeviceAdmin");
            startActivity(new Intent(this, RequestAddAdministratorActivity.class));
            QConfig.QFeature.IsRequestDeviceAdminFromScreenLock = true;
            
            SharedPreferences blackList = getSharedPreferences("BlackList", 0);
            // Settings counts as locked only when its entry in the "BlackList" file is exactly
            // "lock". A missing entry reads as "unlock".
            String isSettingsLocked = blackList.getString("com.android.settings", "unlock");
            boolean isEnableLockService = settings.getBoolean(QConfig.QFeature.AppLock, false);
            // Clearing first guarantees that at most one polling loop runs, even if this method is
            // called twice in a row.
            avoidAdminToSettingsHandler.removeCallbacksAndMessages(null);
            
            // Polling starts only when the settings app is in the lock list and the app-lock
            // feature is enabled.
            if (isSettingsLocked.equals("lock") == true && isEnableLockService == true)
            {
                avoidAdminToSettingsHandler.post(avoidAdminToSettingsRunnable);
            }
        }
    }
    
    /**
     * Asks the user to confirm toggling the screen lock, and the dialog shown depends on the
     * current ScreenLock preference. Dialogs and the admin check use the activity passed in, while
     * toasts and preference writes use this activity.
     */
    public void switchSreenLock(final Activity activity)
    {
        final String screen_lock_feature = QConfig.QFeature.ScreenLock;

        DialogInterface.OnClickListener ScreenLockEnable = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                boolean isActiveAdmin = ReusableUtil.isActiveAdmin(activity);
                // Without admin rights the preference is not written here. update() writes it
                // later, when ACTION_GOT_ADMIN or ACTION_REJECT_ADMIN arrives.
                if (isActiveAdmin == false)
                {
                    requestAddDeviceAdmin();
                }
                else
                {
                    edit.putBoolean(screen_lock_feature, true).commit();                  
                    ReusableUtil.ToastAlways(QPlatformActivity.this, getString(R.string.screen_lock_enabled));
                }
            }
        };
    
        DialogInterface.OnClickListener ScreenLockDisable = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                edit.putBoolean(screen_lock_feature, false).commit();
                ReusableUtil.ToastAlways(QPlatformActivity.this, getString(R.string.screen_lock_disable));
            }
        };
    
        DialogInterface.OnClickListener cancelbtn = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // "No" only dismisses the dialog and leaves the preference as it was.
                dialog.cancel();
            }
        };    
       
        boolean isScreenLockEnable = settings.getBoolean(screen_lock_feature, false);        
        if (isScreenLockEnable == true)
        {
            ReusableUtil.createMsgDialog2Button(activity,
                activity.getString(R.string.is_screen_lock_disable),
                activity.getString(R.string.yes),
                ScreenLockDisable,
                activity.getString(R.string.no),
                cancelbtn).show();
        }
        else 
        {
            ReusableUtil.createMsgDialog2Button(activity,
                activity.getString(R.string.is_screen_lock_enable),
                activity.getString(R.string.yes),
                ScreenLockEnable,
                activity.getString(R.string.no),
                cancelbtn).show();
        }       
    }
 
    /**
     * Handles intents delivered by BroadcastReceiveHandler. data must be an Intent with a non-null
     * action, or the cast or equals call throws.
     */
    @Override
    public void update(Object data)
    {
        Intent intent = (Intent) data;       
        String actString = intent.getAction();
        
        ReusableUtil.Log(TAG, "actString = " + actString);  
        // The result of an admin request ends the polling loop, clears the static flag and stores
        // the screen-lock choice.
        if (actString.equals("ACTION_GOT_ADMIN") == true ||
            actString.equals("ACTION_REJECT_ADMIN") == true)
        {
            avoidAdminToSettingsHandler.removeCallbacksAndMessages(null);
            QConfig.QFeature.IsRequestDeviceAdminFromScreenLock = false;
            
            if (actString.equals("ACTION_GOT_ADMIN") == true)
            {
                edit.putBoolean(QConfig.QFeature.ScreenLock, true).commit();           
                ReusableUtil.ToastAlways(this, getString(R.string.screen_lock_enabled));            
            }
            else 
            {
                edit.putBoolean(QConfig.QFeature.ScreenLock, false).commit();           
                ReusableUtil.ToastAlways(this, getString(R.string.screen_lock_not_enable));      
            }
        }
        else if (actString.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) == true)
        {
            String reason = intent.getStringExtra("reason");
            ReusableUtil.Log(TAG, "reason = " + reason);
            // Home and recent-apps dismissals close this screen. Other reasons are ignored.
            if ("homekey".equals(reason) == true || "recentapps".equals(reason) == true)
            {
                finish();
            }
        }
        else if (actString.equals(Intent.ACTION_SCREEN_OFF) == true)
        {
            finish();
        }     
        
        // This second chain is checked separately from the first one, but the actions in the two
        // chains do not overlap.
        if (actString.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED") == true)
        {
            autoBindDeviceToServer();
        }
        else if (actString.equals("ACTION_GOT_PERMISSION") == true)
        {
            autoBindDeviceToServer();
        }
        else if (actString.equals("ACTION_WEB_SERVICE_RESULT"))
        { 
            // The result map must contain ServiceCaller.methodName, because its value is compared
            // with equals without a null check.
            Map<String,Object> map = ServiceCaller.getResult(intent);
            
            ReusableUtil.Log(TAG, "map keys = " + map.keySet());
            
            if (ServiceCaller.getInstance().isSuccess(map))
            {
                // Step one of binding succeeded, so this starts binding_device with the saved
                // password and the key pair of the login account. Its answer comes back through
                // this method too.
                if (map.get(ServiceCaller.methodName).equals("check_device_status"))
                {
                    String login_account_id = qAccountManager.getLoginAccountId();
                    ReusableUtil.Log(TAG, "login_account_id = " + login_account_id);
                    String password = PasswordManager.findPasswordManager(this, login_account_id).getPassword();
                    ServiceCaller.getInstance().binding_device(activity,
                        "",
                        qDeviceManager.getSerialNumber(),
                        "",
                        "",
                        login_account_id,
                        password,
                        QKeyManager.getInstance(this).getPublicKeyString(),
                        QKeyManager.getInstance(this).getPrivateKeyString());                   
                }
                else if (map.get(ServiceCaller.methodName).equals("binding_device"))
                {
                    String login_account_id = qAccountManager.getLoginAccountId();
                    // Step two succeeded. LoginUtils.binding_deviceAfter processes the result map
                    // for the login account, and then the success toast is shown.
                    LoginUtils.binding_deviceAfter(this, map, login_account_id);
                    ReusableUtil.ToastAlways(this, getString(R.string.device_binding_success));
                }                                
            }
            else 
            {
                // Failures of either binding step show the server's error_text in a dialog.
                // Failures from any other web method are ignored here.
                if (map.get(ServiceCaller.methodName).equals("check_device_status") ||
                    map.get(ServiceCaller.methodName).equals("binding_device"))
                {                   
                    ReusableUtil.showMsgDialog(activity, map.get(ServiceCaller.error_text).toString());   
                }               
            }
        }
    } 
    
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread. onStop clears its
     * queue when the activity is finishing.
     */
    Handler handler = new Handler(Looper.getMainLooper()); 
}
// end class QPlatformActivity
