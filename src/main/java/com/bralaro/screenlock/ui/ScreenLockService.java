/*
 * Decides when to bring the ScreenLock activity to the front. Broadcasts reach update() through
 * BroadcastReceiveHandler, and client messages reach IncomingHandler through the Messenger. Both
 * only open or close shared static ConditionVariables and flags. Two background threads block on
 * those conditions. ScreenLockThread launches the lock once the screen-lock, emergency and
 * incoming-call gates are all open. CallingLockThread relaunches the lock in calling mode while a
 * non-call app is in front. The enable flag comes from the "Settings" preferences and is kept
 * current by the preference listener.
 */
package com.bralaro.screenlock.ui;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralaro.manager.ReLockTimeManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.RequestPermissionActivity;
import com.bralaro.service.WatchService;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import utils.ReusableUtil;

public class ScreenLockService extends Service 
        implements Observer, OnSharedPreferenceChangeListener 
{
    public static final String TAG = ScreenLockService.class.getCanonicalName();

    /**
     * What codes for messages sent through the Messenger; SCREEN_LOCK_ACCESS_DENIED has no case in
     * IncomingHandler and goes to the default branch.
     */
    public static final int SCREEN_LOCK_ACCESS_GRANTED = 1;
    public static final int SCREEN_LOCK_ACCESS_DENIED = 2;
    public static final int SCREEN_LOCK_EMERGENCY_CALL = 3;
    public static final int SCREEN_LOCK_PHONE_CALLING = 4;

    /**
     * Starts open so ScreenLockThread is not held by call state; ringing closes it and idle
     * reopens it.
     */
    private static final ConditionVariable comingcallCondition = new ConditionVariable(true);

    /**
     * Starts open and is reopened on screen off and when emergency polling ends; nothing in this
     * class closes it.
     */
    static final ConditionVariable emergencyallCondition = new ConditionVariable(true);
    
    /**
     * Starts closed, so CallingLockThread waits until a ringing broadcast or
     * SCREEN_LOCK_PHONE_CALLING opens it.
     */
    static final ConditionVariable CallingLockCondition = new ConditionVariable(false);

    /**
     * Starts closed; this is the main gate ScreenLockThread waits on before showing the lock.
     */
    static final ConditionVariable screenLockCondition = new ConditionVariable(false);
    /**
     * Set by outgoing calls and ringing, cleared on idle; while true, a screen-off does not open
     * the lock gates.
     */
    private static boolean IsCalling = false;
    private static boolean _enableScreenLock;

    /**
     * Static so a repeated onStartCommand reuses a thread that is still alive instead of starting
     * a second one.
     */
    private static ScreenLockThread screenLockThread;

    private static CallingLockThread CallingLockThread;
    private static boolean hasSystemScreenLock = false;

    final Messenger _messenger = new Messenger(new IncomingHandler());
    /**
     * Tracks whether the lock is considered active; home key and idle-after-call reopen the lock
     * only when this is true.
     */
    static boolean isInscreenLock = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribes this service so update() receives the broadcast intents; onDestroy
        // unsubscribes it.
        BroadcastReceiveHandler.getInstance().register(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        //read EnableScreenLock opt when service started
        _enableScreenLock = sharedPreferences.getBoolean(QConfig.QFeature.ScreenLock, false);

        // ACTION_POWER_OFF is stored true by update() at reboot or shutdown when the lock is
        // enabled, so the lock gate reopens on the next start. The flag is cleared only when the
        // lock is still enabled.
        boolean isReboot = sharedPreferences.getBoolean("ACTION_POWER_OFF", false);
        if(isReboot)
        {
        	if(_enableScreenLock)
        	{
        		screenLockCondition.open();
        		sharedPreferences.edit().putBoolean("ACTION_POWER_OFF", false).commit();
        	}
        }

        // Threads are recreated only when missing or dead; ScreenLockThread ends on any exception.
        if(screenLockThread == null || !screenLockThread.isAlive())
        {
            screenLockThread = new ScreenLockThread(getApplicationContext());
            screenLockThread.start();
        }
        
        if(CallingLockThread == null || !CallingLockThread.isAlive())
        {
            CallingLockThread = new CallingLockThread(getApplicationContext());
            CallingLockThread.start();
        }

		return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients send SCREEN_LOCK_* what codes through this binder, and IncomingHandler handles
        // them.
        return _messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        BroadcastReceiveHandler.getInstance().unregister(this);
        super.onDestroy();
    }

	@SuppressWarnings("deprecation")
	@Override
    public void update(Object data)
    {
        // The observed data must be an Intent with a non-null action, or the cast or equals call
        // throws.
        Intent intentReceived = (Intent)data;
        String action = intentReceived.getAction();

    	// Screen on starts a repeating wakeup alarm that fires WatchService from now at a 300 ms
    	// interval, then arms the relock timer.
    	if(action.equals(Intent.ACTION_SCREEN_ON))
    	{
			Intent intent = new Intent(this, WatchService.class);
			AlarmManager alarmManager =(AlarmManager)getSystemService(ALARM_SERVICE);
			// Same context, request code 0 and intent as the screen-off branch, so the
			// PendingIntent matches and cancel() removes this alarm.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300, pendingIntent);
			ReLockTimeManager.getInstance(getApplicationContext()).setOnRelock();
		}
    	else if(action.equals(Intent.ACTION_SCREEN_OFF))
    	{
			Intent intent = new Intent(this, WatchService.class);
			AlarmManager alarmManager =(AlarmManager)getSystemService(ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			alarmManager.cancel(pendingIntent);
			
			if(_enableScreenLock)
			{
				if(!IsCalling)
				{
	            	// The gates are opened on a separate thread, and isInscreenLock is set there
	            	// after both gates are open.
	            	new Thread(new Runnable() {
						@Override
						public void run() {
							ReusableUtil.Log(TAG, "screenLockCondition.open();");
							screenLockCondition.open();
							emergencyallCondition.open();
							isInscreenLock = true;
						}
					}).start();
				}
			}
    	}
    	else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
         {
      		ReusableUtil.Log(TAG, "ACTION_USB_DEVICE_ATTACHED");
         }
         else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
         {
        	 ReusableUtil.Log(TAG, "ACTION_USB_DEVICE_DETACHED");
         }
    	else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    	{
    		String reason = intentReceived.getStringExtra("reason");
    		ReusableUtil.Log(TAG, "reason = "+reason);
    		// A home-key press while locked reopens the gate so ScreenLockThread brings the lock
    		// back over the home screen.
    		if ("homekey".equals(reason))
    		{
    			ReusableUtil.Log(TAG, "homekey");
    			ReusableUtil.Log(TAG, "isInscreenLock = "+isInscreenLock);
    			if(isInscreenLock)
    			{
    				ReusableUtil.Log(TAG, "screenLockCondition.open();");
    				screenLockCondition.open();
    			}
    		}
    		else if ("recentapps".equals(reason)) 
    		{	    
    		}
    	}
        else if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            IsCalling = true;       
        }
        else if (action.equals("android.intent.action.PHONE_STATE")) 
        {
        	// IsCalling is cleared on idle even when the lock feature is disabled.
        	if(TelephonyManager.EXTRA_STATE_IDLE.equals(intentReceived.getStringExtra(TelephonyManager.EXTRA_STATE)))
        	{
        		IsCalling = false;
        	}
        	if(_enableScreenLock)
        	{
            	String stateStr = intentReceived.getExtras().getString(TelephonyManager.EXTRA_STATE);  
            	if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
            	{
            		ReusableUtil.Log(TAG, "start IDLE!");
            		
                	// On idle, CallingLockThread is parked again and ScreenLockThread may pass its
                	// call gate. If locked, the lock gate reopens and ScreenLockUIService is
                	// started.
                	CallingLockCondition.close();
                	comingcallCondition.open();	
                	if(isInscreenLock)
                	{
                		screenLockCondition.open();
                		Intent servicsintent = new Intent(this, ScreenLockUIService.class);
                        this.startService(servicsintent);
                	}
                	IsCalling = false; 
            	}  
            	else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            	{ 
            	}  
            	else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
            	{  
            		ReusableUtil.Log(TAG, "start RINGING!");
            		// Ringing while locked holds ScreenLockThread at its third block() and hands
            		// control to CallingLockThread.
            		if(isInscreenLock)
                	{
                		comingcallCondition.close();
                    	CallingLockCondition.open();	
                	}
            		IsCalling = true; 
            	}  
        	}
        }
        else if (action.equals("ACTION_GOT_PERMISSION"))
        {
        }
        else if (action.equals(Intent.ACTION_REBOOT) || action.equals(Intent.ACTION_SHUTDOWN))
        {
            if(_enableScreenLock)
        	{
	            synchronized(action)
	            {
	                SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
	                // commit() writes synchronously, so the flag is stored before the device goes
	                // down.
	                pref.edit().putBoolean("ACTION_POWER_OFF", true).commit();
	            }
        	}
        }
        else if (action.equals("com.android.phone.EmergencyDialer.DIAL"))
        {
        }
    }

    /**
     * Registered in onStartCommand; keeps _enableScreenLock in step with the ScreenLock
     * preference, which both threads and update() read.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if(QConfig.QFeature.ScreenLock.equals(key))
        {
            _enableScreenLock = sharedPreferences.getBoolean(key, false);
        }
    }

    /**
     * Created with the service, so its messages run on the looper of the thread that constructed
     * the service.
     */
    class IncomingHandler extends Handler {
        public IncomingHandler()
        {
            ReusableUtil.Log(TAG, "IncomingHandler");
        }
        
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            // Closing both gates makes both threads block again on their next pass, and the state
            // is marked unlocked.
            case SCREEN_LOCK_ACCESS_GRANTED:
                screenLockCondition.close();
                CallingLockCondition.close();
                ReusableUtil.Log(TAG, "SCREEN_LOCK_ACCESS_GRANTED");
                isInscreenLock = false;
                break;
            case SCREEN_LOCK_EMERGENCY_CALL:
            {
                // Polls the foreground app every 100 ms. Once it is neither the phone package nor
                // this app, both gates reopen so the lock returns after the emergency call leaves
                // the front.
                new Thread(new Runnable() {
                    public void run() {
                    	String topActivity;
                            while (true) 
                            {								
								try {
									Thread
											.sleep(100);                                     							

									topActivity = ProcessManager.getTopApplication(ScreenLockService.this);
                                    ReusableUtil.Log(TAG, "emergency : " + topActivity);
                                       boolean isPhone;
									boolean isQplatform;
									boolean isCamera ;
									isPhone = !topActivity.equals("com.android.phone");
                                       isQplatform = !topActivity.equals(getApplication().getApplicationInfo().packageName);
									isCamera = !topActivity.equals("com.google.android.googlequicksearchbox");
										
									if(isPhone && isQplatform)                                        
										
                                    {			
										emergencyallCondition.open();
										screenLockCondition.open();                   				                           					
										break;
                                    }
	                                        
								} catch (InterruptedException e) {
									ReusableUtil.Log(TAG, e);
								}
                                                                                         
                            }                                                                
                    }
                }).start();
                break;
        }
        // Same hand-off as a ringing broadcast, but without checking isInscreenLock.
        case SCREEN_LOCK_PHONE_CALLING:
            comingcallCondition.close();
            CallingLockCondition.open();
            break;
        default:
            super.handleMessage(msg);
            break;
            }           
        }
    }
    
    /**
     * Bound to the looper of the thread that first initializes this class. ScreenLockThread posts
     * through it so the hasUI check and startActivity run there.
     */
    private static Handler handler = new Handler();
    
    private static class CallingLockThread extends Thread
    {
        private Context _context;

        public CallingLockThread(Context context)
        {
            this._context = context;
        }

        public void run()
        {
            while(true)
            {
                // block() returns at once while the gate is open. The loop therefore rechecks
                // every 300 ms until it launches the lock and closes the gate itself.
                CallingLockCondition.block();
                
                try{
	                Thread.sleep(300);
	                String current = ProcessManager.getTopApplication(_context);
	                if(!QConfig.callPackageList.contains(current)&&
	                   !(current.equals(_context.getPackageName())))
	                {
                        ReusableUtil.Log(TAG, current);
                        if(!QConfig.callPackageList.contains(current)&&
                                !(current.equals(_context.getPackageName())))
                        {
                            // Clears the task and opens ScreenLock in calling mode, passing the
                            // foreground package under "CallongProcess".
                            Intent intent = new Intent(_context, ScreenLock.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                                            Intent.FLAG_ACTIVITY_NEW_TASK|
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("isCalling", true);       
                            intent.putExtra("CallongProcess", current);
                            _context.startActivity(intent);
                            isInscreenLock = true;
                            ReusableUtil.Log(TAG, "CallingLockCondition.close();");
                            CallingLockCondition.close();
                        }
	                }
                        
                }catch(Exception e){
                    // Errors are logged and the loop keeps running; this thread does not end on an
                    // exception.
                    ReusableUtil.Log(TAG, e);
                }
                
            }
        }
    }

    private static class ScreenLockThread extends Thread
    {
        private Context _context;

        public ScreenLockThread(Context context)
        {
            this._context = context;
        }

        /**
         * True when the system UI package is in front, or when the top name equals
         * RequestPermissionActivity's canonical name.
         */
        private boolean checkSystemUI()
        {
            String topActivity = ProcessManager.getTopApplication(_context);
            boolean isSystemUI = topActivity.equals("com.android.systemui");
            boolean isUsbPermission = topActivity.equals(RequestPermissionActivity.class.getCanonicalName());
                
            return isSystemUI|| isUsbPermission;
        }

        /**
         * When the keyguard is in restricted input mode, this turns the lock feature off and
         * returns true.
         */
        private boolean hasSystemScreenLock()
       
        {
            boolean result = false;
            KeyguardManager myKM = (KeyguardManager) _context.getSystemService(Context.KEYGUARD_SERVICE);
            if( myKM.inKeyguardRestrictedInputMode())
            {
                _enableScreenLock = false;
                result = true;
            }
            return result;
        }

        public void run()
        {
            // Any exception ends this thread.
            try {
            while(true)
            {
            		Thread.sleep(100);

	            	// While system UI or the permission activity is in front, the loop waits, so
	            	// the lock never covers them.
	            	if(checkSystemUI())
	            	{
	            		ReusableUtil.Log(TAG, "continue;");
	            		continue;
	            	}
	            	
		            	// All three gates must be open, in this order; closing any one of them
		            	// parks the thread there.
		            	screenLockCondition.block();
		                emergencyallCondition.block();
		                comingcallCondition.block();

		                String current = ProcessManager.getTopApplication(_context);
		                // A foreground name containing this package counts as already covered, so
		                // no launch happens.
		                boolean isEmergencyCall = current.contains(_context.getPackageName());
		                if(!QConfig.callPackageList.contains(current)&&!isEmergencyCall)
		                {
		                	Intent intent = new Intent(_context, ScreenLock.class);
                            intent.putExtra("isScreenLockMode", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		                	{
		                		
		                		// Rechecked because the blocks above may have waited a long time.
		                		if(!checkSystemUI() && _enableScreenLock)
		                		{
			        				// If the UI already exists, closing the gate stops
			        				// relaunching. Otherwise the activity is started, and because
			        				// the gate stays open, the loop posts again about every 100 ms
			        				// until hasUI is true.
			        				handler.post(new Runnable() {
											
											@Override
											public void run() {
												if(ScreenLockUI.getInstance().hasUI )
								                {
				            						ReusableUtil.Log(TAG, "screenLockCondition.close();");
				            						screenLockCondition.close();
										            isInscreenLock = true;
								                }
												else
												{
													ReusableUtil.Log(TAG, "_context.startActivity(screenLockIntent);");
				                        	   ScreenLockThread.this._context.startActivity(intent);
												}
												
											}
										});
		                			continue;
		                		}
		                		ReusableUtil.Log(TAG, "continue;");
		                	}
	                }
            }
            }
            catch (Exception e) {
                	ReusableUtil.Log(TAG, e);
                	return;
			}
        }
    }
}
