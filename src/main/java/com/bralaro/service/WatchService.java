/*
 * Keeps a long-running Android service that watches screen, USB and settings events and drives
 * background loops with static ConditionVariables. Events arrive through the shared
 * BroadcastReceiveHandler as update calls. Opening or closing a condition lets a loop run or makes
 * it wait: an app-lock poller that starts a lock screen over listed apps, a screen-on loop that
 * raises a power alert, and a screen-off loop that posts a power notification. onStartCommand does
 * the setup once per instance and starts only threads that are not alive. A Messenger handler
 * takes grant or deny replies, and onDestroy undoes the registrations and starts the service
 * again.
 */
package com.bralaro.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.bralaro.applock.ApplockFragmentActivity;
import com.bralaro.manager.CallManager;
import com.bralaro.manager.ReLockTimeManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.MessageNotificater;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.qplatform.PowerAlarmActivity;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.screenlock.ui.ScreenLockService;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.USBManager;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import java.util.HashSet;
import java.util.Set;

import utils.ReusableUtil;

public class WatchService extends Service implements Observer, OnSharedPreferenceChangeListener {

	private static final String TAG = WatchService.class.getSimpleName();    
		
	private static AppLockThread _monitorThread;
	
	/**
	 * Gate for AppLockThread. Closing it also resets the thread's lockApp to empty, so pausing the
	 * lock forgets the last app it locked.
	 */
	private static final ConditionVariable appLock = new ConditionVariable(false){
		@Override
		public void close() {
			super.close();
			_monitorThread.releaseLockApp();
		}
	};
	
	/**
	 * Gate for the screen-off sound loop; while open, that loop passes its block each cycle and
	 * posts a notification about every two minutes.
	 */
	private static final ConditionVariable screenOffPowerSoundCondition = new ConditionVariable(false);
	private static ScreenOffPowerSoundThread screenOffPowerSoundThread;
	
	/**
	 * Gate for the screen-on alarm loop; while open, that loop checks about every five minutes.
	 */
	private static final ConditionVariable screenOnPowerAlarmCondition = new ConditionVariable(false);
	private static ScreenOnPowerAlarmThread screenOnPowerAlarmThread;
    
	/**
	 * Static flags written from event callbacks and read by the loop threads on every pass.
	 */
	private static boolean _enableApplock;
	private BroadcastReceiver _receiver;
	
	private static boolean _screen_off;
	
    public static boolean isStarted = false;
    
    private static boolean enablePowerNotificationSound;
    
    private CheckDeviceThread deviceThread;
	
	public WatchService() {
		
	}

	/**
	 * Package names counted as the core system when they are on top; the grant watcher in
	 * IncomingHandler skips them so a system screen does not end the grant.
	 */
	private static HashSet<String> systemApps = new HashSet<String>();
	static{
		systemApps.add("android");
	}
	private static boolean isAndroidSystemApp(Context context)  {
		String topApp = ProcessManager.getTopApplication(context);
		ReusableUtil.Log(TAG, "isAndroidSystemApp->topApp = " + topApp);
		boolean isAndroidSystemApp = systemApps.contains(topApp);
		return isAndroidSystemApp;
	}
	
	@Override
	public void update(Object data) {
		// Appending "" turns a null action into the text "null", so the equals checks below never
		// get a null receiver.
		Intent intent = (Intent)data;
		String action = intent.getAction() + "";
		ReusableUtil.Log(TAG, "action = " + action);
		if (action.equals(Intent.ACTION_USER_PRESENT)) {
			// Unlocking opens the app lock only when the screen is on and the feature is enabled;
			// the empty branches leave the gate as it is.
			if(_screen_off){
			}else if(_enableApplock == false){
			}else{
				appLock.open();
			}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			_screen_off = false;
			Intent localIntent = new Intent(this, WatchService.class);
			AlarmManager lAlarmManager = ((AlarmManager)getSystemService(Context.ALARM_SERVICE));
			PendingIntent lPendingIntent = PendingIntent.getService(this, 0, localIntent, 0);
			// Starts a repeating wakeup alarm that sends a start intent to this service;
			// onStartCommand skips its setup for an instance already set up.
			lAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300, lPendingIntent);

			if(_enableApplock) appLock.open();
			
			// With the screen on, the alarm loop may run and the sound loop is paused.
			screenOnPowerAlarmCondition.open();
			screenOffPowerSoundCondition.close();
			
			ReLockTimeManager.getInstance(getApplicationContext()).setOnRelock();
			
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			
			_screen_off = true;
			Intent localIntent = new Intent(this, WatchService.class);
			AlarmManager lAlarmManager = ((AlarmManager)getSystemService(Context.ALARM_SERVICE));
			PendingIntent lPendingIntent = PendingIntent.getService(this, 0, localIntent, 0);
			// This PendingIntent has the same component and request code 0 as the one set on
			// screen on, so cancel stops that alarm.
			lAlarmManager.cancel(lPendingIntent);
			
			screenOnPowerAlarmCondition.close();
			// The screen-off notification loop runs only if a device is attached and the sound
			// preference is on.
			if(USBManager.isDeviceAttached(getApplicationContext()) && enablePowerNotificationSound){
				screenOffPowerSoundCondition.open();
			}
			// Closing the lock gate also clears AppLockThread's lockApp through the close
			// override.
			appLock.close();
		}else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
			ReusableUtil.Log(TAG, "ACTION_USB_DEVICE_ATTACHED");
			// Opened even with the screen off; the alarm loop tests _screen_off itself after each
			// sleep.
			screenOnPowerAlarmCondition.open();
			if(enablePowerNotificationSound){
				screenOffPowerSoundCondition.open();
			}
		}else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
			ReusableUtil.Log(TAG, "ACTION_USB_DEVICE_DETACHED");
			screenOffPowerSoundCondition.close();
			screenOnPowerAlarmCondition.close();
		}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
			intent.getStringExtra("reason");
		}else if(action.equals("ACTION_GOT_PERMISSION")){
			// Remembers the dongle type for ReusableUtil.GetLastTimeDongle.
			DeviceType deviceType = USBManager.getAttachedDeviceType(this);
			// commit writes synchronously, so ReusableUtil.GetLastTimeDongle reads the new value
			// right away.
			if(deviceType != null) getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString(QConfig.theLastTimeDongle, deviceType.name()).commit();
		}
		else if(action.equals("com.android.phone.EmergencyDialer.DIAL")){
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A removed key fails contains and is ignored, so the flags keep their last values.
		if(sharedPreferences.contains(key)){
			if(QConfig.QFeature.AppLock.equals(key)){
				_enableApplock = sharedPreferences.getBoolean(key, false);
				if(_enableApplock == false)
					appLock.close();
				else
					appLock.open();
				
			}else if(this.getString(R.string.power_notify_sound_effects).equals(key)){
				// The default true matches the default used in onStartCommand.
				enablePowerNotificationSound = sharedPreferences.getBoolean(key, true);
			}
		}
	}
	
	/**
	 * Each pass waits on its gate and sleeps 300000 ms (five minutes). It then alerts only if the
	 * screen is on, a device is attached, the top app is not in PackageMonitor.products and the
	 * last dongle was QCase1. block does not close the gate, so an open gate repeats this every
	 * five minutes. Any exception, an interrupt included, ends the loop for good; onStartCommand
	 * starts a new one only when it finds the thread dead.
	 */
	private static class ScreenOnPowerAlarmThread extends Thread{
		private Context _context;
		
		public ScreenOnPowerAlarmThread(Context context){
			_context = context;
		}
		@Override
		public void run() {

			try {
				while(true) {
					screenOnPowerAlarmCondition.block();
					Thread.sleep(300000);
					if(!_screen_off && USBManager.isDeviceAttached(_context)) {        
			        	String topApplication = ProcessManager.getTopApplication(_context);
			        	boolean isProductsIsTop = PackageMonitor.products.contains(topApplication);
			        	if(!isProductsIsTop) {
			        		DeviceType deviceType = ReusableUtil.GetLastTimeDongle(_context);
			        		ReusableUtil.Log(TAG, "theLastTimeDongle = " + deviceType);
			        		if(USBManager.isDeviceAttached(_context)) {
			        			if(deviceType == DeviceType.QCase1) {
		        					alarmPowerActivity(_context);
			        			}
			        		}
			        	}
		        	}
				}
			} catch(Exception e) {
				ReusableUtil.Log(TAG, e);
			}
		}
	}
	
	
	/**
	 * Same shape as the screen-on loop, with a 120000 ms (two minute) sleep. It notifies only
	 * while the screen is still off and a device is attached, always with sound.
	 */
	private static class ScreenOffPowerSoundThread extends Thread{
		private Context _context;
		
		public ScreenOffPowerSoundThread(Context context){
			_context = context;
		}
		@Override
		public void run() {
			try {
				while(true) {
					screenOffPowerSoundCondition.block();
					Thread.sleep(120000);
					if(_screen_off && USBManager.isDeviceAttached(_context)) {
						MessageNotificater.issuePowerConsumptionNotification(_context, 
								R.drawable.ic_launcher_qmanager_72, _context.getString(R.string.power_consumption_remind), 
								_context.getString(R.string.power_consumption_msg), true);
			        }
				}
			} catch(Exception e) {
				ReusableUtil.Log(TAG, e);
			}
		}
	}
	
	
	/**
	 * The notification's sound follows the preference; FLAG_ACTIVITY_NEW_TASK is needed because
	 * the context here is a service, not an activity.
	 */
	private static void alarmPowerActivity(Context context) {
		ReusableUtil.Log(TAG, "intent PowerAlarmActivity");
		MessageNotificater.issuePowerConsumptionNotification(context, 
				R.drawable.ic_launcher_qmanager_72, context.getString(R.string.power_consumption_remind), 
				context.getString(R.string.power_consumption_msg), enablePowerNotificationSound);
		Intent intentForAlarmingPower = new Intent(context, PowerAlarmActivity.class);
		intentForAlarmingPower.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intentForAlarmingPower);
	}
	
	/**
	 * Not a thread: an Observer whose Handler is bound to the Looper of the thread that builds it,
	 * which is the thread running onStartCommand. It polls USB permission and reports the result
	 * to the other observers.
	 */
	private static class CheckDeviceThread implements Observer{
		
		private Context _context;
		
		private Handler permissionHandler = new Handler();
		// Polls every second until the attached device grants USB permission
		private Runnable permissionRunnable = new Runnable(){
			public void run(){
				// When no device is attached the runnable does not post itself again, so polling
				// stops.
				if(USBManager.isDeviceAttached(_context)){
					if(USBManager.hasPermission(_context)){
						ReusableUtil.Log(TAG, "BroadcastReceiveHandler.ACTION_GOT_PERMISSION");
						BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_GOT_PERMISSION"));
					}else{
						// Without permission it checks again in 1000 ms, for as long as the device
						// stays attached.
						permissionHandler.postDelayed(this, 1000);
					}
				}
			}
		};
		
		public CheckDeviceThread(Context _context) {
			super();
			this._context = _context;
			// Starts polling as soon as the object exists, before it is registered as an observer.
			permissionHandler.post(permissionRunnable);
			
			BroadcastReceiveHandler broadcastReceiveHandler = BroadcastReceiveHandler.getInstance();
			broadcastReceiveHandler.register(this);
		}
		
		public void update(Object data) {
			Intent intent = (Intent)data;
			String action = intent.getAction();
			
			 if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
				 // Detach drops any pending poll.
				 permissionHandler.removeCallbacksAndMessages(null);
			}else if(action.equals("com.elrevia.usb_permission_request")){
				boolean ishasPermission = USBManager.hasPermission(_context);
				ReusableUtil.Log(TAG, "ishasPermission = " + ishasPermission);
				// Pending polls are removed first so that at most one poll chain runs after this
				// event.
				permissionHandler.removeCallbacksAndMessages(null);
				if(ishasPermission){
					BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_GOT_PERMISSION"));
				}else{
					// After a refusal polling resumes, so a later grant is still noticed, and
					// observers are told of the refusal.
					permissionHandler.post(permissionRunnable);
					Intent intent2 = new Intent();
					intent2.setAction("ACTION_REJECT_PERMISSION");
					BroadcastReceiveHandler.getInstance().notifyAll(intent2);
				}
			}else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
				// Attach restarts polling from scratch; removing first avoids two chains.
				permissionHandler.removeCallbacksAndMessages(null);
				permissionHandler.post(permissionRunnable);
			}
		}
		
	}
	
	/**
	 * Keys of the "BlackList" preferences are package names. An app is locked only if its key is
	 * present and its value is "lock". The listener keeps _blockList in step with the file.
	 */
	private static class AppLockThread extends Thread implements OnSharedPreferenceChangeListener{
		private Set<String> _blockList = new HashSet<String>();
		private String lockApp = "";
		private SharedPreferences _backListSettings;
		private boolean _exit;
		private Context _context;
		private SharedPreferences.Editor _editor;
		
		public AppLockThread(Context context) {
			_context = context;
			_backListSettings = _context.getSharedPreferences("BlackList", Context.MODE_PRIVATE);
			_editor = _backListSettings.edit();
			// Initial load; later changes come through onSharedPreferenceChanged.
			_blockList.addAll(_backListSettings.getAll().keySet());
			_backListSettings.registerOnSharedPreferenceChangeListener(this);
			
		}
		
		public void releaseLockApp(){
			lockApp = "";
		}
		
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {

			// A key missing from the file means it was removed; a key present and not yet listed
			// is added. A value change on a listed key leaves the set as is.
			if(sharedPreferences.contains(key) == false){
				synchronized(_blockList){
					_blockList.remove(key);
				}
			}else if(_blockList.contains(key) == false){
				synchronized(_blockList){
					_blockList.add(key);
				}
			}
			
		}

		@Override
		public void run() {
			try {
				Intent intent;
				lockApp = "";
				_exit = false;
				while(_exit == false) {
					// Waits here while the gate is closed: screen off, feature off, or an access
					// grant in progress.
					appLock.block();
					String topApp = ProcessManager.getTopApplication(_context);
					ReusableUtil.Log(TAG, "topApp = " + topApp);
					// Own package is skipped so the lock activity does not lock itself.
					if(topApp.equals(_context.getPackageName())) {
						ReusableUtil.Log(TAG, "continue;");
						
						
					}else{
						boolean isBlocked;
						synchronized (_blockList) {
							isBlocked = _blockList.contains(topApp);
						}
						// Being listed is not enough; the stored value must be "lock". For
						// example, an entry with any other value is left alone and clears lockApp.
						if(isBlocked && _backListSettings.getString(topApp, "").equals("lock")){
							
							// When this feature flag is set, no lock activity is started.
							if(QConfig.QFeature.IsRequestDeviceAdminFromScreenLock){
								ReusableUtil.Log(TAG, "continue;");
							}else{
								
								synchronized (_blockList) {
									// Locking happens only when ReLockTimeManager says a relock is
									// due.
									if(ReLockTimeManager.getInstance(_context).isNeedReLock() == false){
										ReusableUtil.Log(TAG, "continue;");
										
									}else{
										ReusableUtil.Log(TAG, "Intent intent = new Intent(_context, ApplockFragmentActivity.class);");
										intent = new Intent(_context, ApplockFragmentActivity.class);
										// New task and clear task are required to start from a
										// non-activity context; the package is passed so the lock
										// screen knows what it guards.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.putExtra("BlockedApplicatonPackageName", topApp);
										
										_context.startActivity(intent);
										// Remembers the locked app; the else branch and
										// appLock.close both reset it to empty.
										lockApp = topApp;
									}
								}
							}
							
						}else{
							ReusableUtil.Log(TAG, "continue;");
							lockApp = "";
						}
					}
					// Polls about three times a second; while a listed app stays on top with a
					// relock due, startActivity repeats each pass.
					Thread.sleep(300);
				}
				
			} catch (Exception e) {
				ReusableUtil.Log(TAG, e);
			}
			
		}
		/**
		 * Sets _exit and waits for run to return. The loop checks _exit only between passes, so
		 * join waits while the thread is blocked on a closed gate.
		 */
		public void stopService() {
			_exit = true;
			try {
				join();
			} catch (Exception e) {
				ReusableUtil.Log(TAG, e);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ReusableUtil.Log(TAG, "onCreate");
		
		// Debug mode comes from the same "Settings" file that onStartCommand watches.
		boolean isEnableDebugMode = this.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("IS_ENABLE_DEBUG_MODE", false);
		QConfig.IS_DEBUG = isEnableDebugMode;

		PackageMonitor.getInstance(this).init(this);

		CallManager.getInstance(this);
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// _receiver is null only on the first start of this instance. Later start intents, such as
		// those from the repeating alarm, skip all setup and only return.
		if (_receiver == null) {
			ReusableUtil.Log(TAG, "onStartCommand");
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// The raw string is the USB detach action; the filter has no attach action, so a
			// device present at start is announced at the end of this block.
			filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
			filter.addAction("com.elrevia.usb_permission_request");
			filter.setPriority(Integer.MAX_VALUE);
			_receiver = BroadcastReceiveHandler.getInstance();
			registerReceiver(_receiver, filter);
			Intent localIntent = new Intent(this, WatchService.class);
			AlarmManager lAlarmManager = ((AlarmManager)getSystemService(Context.ALARM_SERVICE));
			PendingIntent lPendingIntent = PendingIntent.getService(this, 0, localIntent, 0);
			lAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300, lPendingIntent);

			SharedPreferences settings = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			settings.registerOnSharedPreferenceChangeListener(this);
			
			// Registers this service for the events dispatched through BroadcastReceiveHandler.
			BroadcastReceiveHandler.getInstance().register(this);
			_enableApplock = settings.getBoolean(QConfig.QFeature.AppLock, false);
			// The lock gate opens before the thread starts, so a new AppLockThread runs at once
			// when the feature is on.
			if (_enableApplock) appLock.open();
			
			// The threads are static and outlive a service instance; a new one starts only when
			// the previous one is missing or has ended.
			if (_monitorThread == null || !_monitorThread.isAlive()) {
				_monitorThread = new AppLockThread(this);
				_monitorThread.start();
			}
			
			startService(new Intent(this, ScreenLockService.class));
			
			enablePowerNotificationSound = settings.getBoolean(this.getString(R.string.power_notify_sound_effects), true);
			if (screenOffPowerSoundThread == null || !screenOffPowerSoundThread.isAlive()) {
				screenOffPowerSoundThread = new ScreenOffPowerSoundThread(this);
				screenOffPowerSoundThread.start();
			}
			
			if (screenOnPowerAlarmThread == null || !screenOnPowerAlarmThread.isAlive()) {
				screenOnPowerAlarmThread = new ScreenOnPowerAlarmThread(this);
				screenOnPowerAlarmThread.start();
			}
			
			// Builds a new permission watcher for each instance; its constructor registers it and
			// starts polling.
			deviceThread = new CheckDeviceThread(this);
			
			// If a device is already connected at start, notify the observers as if it had just been attached
			if(USBManager.isDeviceAttached(getApplicationContext())){
				Intent deviceAttachedIntent = new Intent();
				deviceAttachedIntent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				BroadcastReceiveHandler.getInstance().notifyAll(deviceAttachedIntent);
			}
			
			isStarted = true;
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ReusableUtil.Log(TAG, "onDestroy");
		// What onStartCommand set up for this instance; the restarted one sets it up again.
		if (_receiver != null) {
			unregisterReceiver(_receiver);
			getSharedPreferences("Settings", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
			BroadcastReceiveHandler.getInstance().unregister(this);
			BroadcastReceiveHandler.getInstance().unregister(deviceThread);
			deviceThread.permissionHandler.removeCallbacksAndMessages(null);
		}
		Intent localIntent = new Intent();
		localIntent.setClass(this, WatchService.class);
		// Sends a start intent to this service from its own onDestroy.
		this.startService(localIntent);
	}
	
	/**
	 * Handler built on the thread that creates this service; clients send ACCESS_GRANTED or
	 * ACCESS_DENIED through onBind's binder.
	 */
	final Messenger _messenger = new Messenger(new IncomingHandler());
	public static final int ACCESS_GRANTED = 1;
	public static final int ACCESS_DENIED = 2;
	
	/**
	 * Takes the lock screen's verdict: a grant pauses the app lock until the granted app leaves
	 * the top, and a denial lets locking resume.
	 */
	class IncomingHandler extends Handler {
		public IncomingHandler() {
			ReusableUtil.Log(TAG, "IncomingHandler");
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACCESS_GRANTED:
					ReusableUtil.Log(TAG, "ACCESS_GRANTED:");
					// Pausing the gate stops AppLockThread from relaunching the lock over the
					// granted app.
					appLock.close();
					ReusableUtil.Log(TAG, "appLock.close();");
					
					// msg.obj must hold the granted package name as a String.
					final String grantedApp = (String)msg.obj;
					ReusableUtil.Log(TAG, "grantedApp = " + grantedApp);
					String topApp = ProcessManager.getTopApplication(WatchService.this);
					ReusableUtil.Log(TAG, "topApp = " + topApp);
					// Checks every 100 ms. It quits without reopening if the screen goes off,
					// since the screen-on event reopens the gate. It waits while no relock is due,
					// while this app or the system is on top, or while the granted app stays on
					// top. It reopens only when another app is on top and the feature is still
					// enabled.
					new Thread(
							new Runnable() {
								@Override
								public void run() {
									try {
										ReusableUtil.Log(TAG, "wait until granted app disappears:start");
										while(true){
											if(_screen_off){
												ReusableUtil.Log(TAG, "return; if (_screen_off == true)");
												return;
											}
											
											boolean isNeedReLock = ReLockTimeManager.getInstance(WatchService.this.getApplicationContext()).isNeedReLock();
											if(isNeedReLock == false){
												ReusableUtil.Log(TAG, "continue->isNeedReLock == false");
												Thread.sleep(100);
												continue;
											}
											
											String topApp = ProcessManager.getTopApplication(WatchService.this);
											String me = getApplication().getPackageName();
											if(topApp.equals(me)){
												ReusableUtil.Log(TAG, "continue->topApp = " + topApp);
												ReusableUtil.Log(TAG, "continue->me = " + me);
												Thread.sleep(100);
												continue;
											}
											
											if(isAndroidSystemApp(WatchService.this)){
												Thread.sleep(100);
												continue;
											}
											if(!topApp.equals(grantedApp)){
												ReusableUtil.Log(TAG, "break->topApp = " + topApp);
												ReusableUtil.Log(TAG, "break->grantedApp = " + grantedApp);
												break;
											}
											Thread.sleep(100);
										}
										
										ReusableUtil.Log(TAG, "wait until granted app disappears:end");
										
										if (_enableApplock == false){
											ReusableUtil.Log(TAG, "return _enableApplock == false");
											return;
										}
										ReusableUtil.Log(TAG, "appLock.open();");
										appLock.open();
									} catch (Exception e) {
										ReusableUtil.Log(TAG, e);
									}
								}
							}
						).start();
					break;
				case ACCESS_DENIED:
					ReusableUtil.Log(TAG, "ACCESS_DENIED:");
					// A denial reopens the gate only with the screen on and the feature enabled;
					// otherwise the screen or settings events open it later.
					if(_screen_off == false && _enableApplock == true){
						appLock.open();
						ReusableUtil.Log(TAG, "appLock.open();");
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients get the Messenger binder and talk to this service only through
		// IncomingHandler.
		return _messenger.getBinder();
	}
	
}
