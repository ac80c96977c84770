/*
 * Full-screen authorization screen shown when a locked app is launched: it reads the blocked
 * package name from the intent extras, shows that app's icon and label in a title bar, and hosts a
 * VerifyAuthorize fragment. The outcome goes to WatchService as a Message over a bound Messenger:
 * what 1 when verification succeeds, 2 on back, home key, screen off, timeout or destroy.
 * hasNotified limits each intent to one report, and onNewIntent resets it. If the service has not
 * connected yet the message waits in pendingMsg until onServiceConnected sends it. Broadcasts
 * reach update through BroadcastReceiveHandler, registered in onCreate and unregistered in
 * onDestroy.
 */
package com.bralaro.applock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.manager.ModeManager;
import com.bralaro.manager.ReLockTimeManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.qplatform.R;
import com.bralaro.service.WatchService;
import com.bralaro.ui.verify.VerifyAuthorize;
import com.elrevia.software.patterns.Observer;
import com.elrevia.software.process.ProcessManager;

import java.util.ArrayList;
import java.util.List;

import utils.ReusableUtil;

public class ApplockFragmentActivity extends FragmentActivity implements Observer, FragmentManager.OnBackStackChangedListener{

	private ReLockTimeManager reLockTimeManager;

	private FragmentActivity activity=null;
	/**
	 * Static, so it outlives the activity instance and keeps the last non-null extras; setTitleBar
	 * and notifyMonitorService both fall back to it when the current intent carries none.
	 */
	private static Bundle extras =null;
	private View rootView=null;		
	private final static String TAG = ApplockFragmentActivity.class.getSimpleName();	
		
	private ServiceConnection serviceConnection = new ServiceConnection(){
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
    		ReusableUtil.Log(TAG, "onServiceConnected");			
			messenger = new Messenger(service);
			// Sends the message that was queued while the service was still connecting, clearing
			// the field first so it is sent once.
			if(pendingMsg!=null){
				Message pending = pendingMsg;
				pendingMsg = null;
				try {
					messenger.send(pending);
				} catch (Exception e) {
					ReusableUtil.Log(TAG,e);
				}
				// onDestroy skips unbinding while a message is pending, so when the activity is
				// already gone the unbind happens here, after the queued message is sent.
				if(destroyed)
					getApplicationContext().unbindService(this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
    		ReusableUtil.Log(TAG, "onServiceDisconnected");			
			messenger = null;
		}		
	};
	
	private void doBindService(){
		// Binds only while no Messenger is held; the application context is used so the binding is
		// not tied to this activity's lifetime.
		if(messenger==null){
    		ReusableUtil.Log(TAG, "doBindService");
			getApplicationContext().bindService(new Intent(activity,WatchService.class),serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}		

	private Messenger messenger=null;
	private Message pendingMsg=null;
	private boolean destroyed=false;
	private boolean hasNotified=false;
	private void notifyMonitorService(boolean hasGranted){
		
		// Only the first call per intent sends anything; a grant followed by onDestroy's denial
		// call therefore reports just the grant.
		if(hasNotified==false){			
			hasNotified = true;
	        ReusableUtil.Log(TAG, "notifyMonitorService hasGranted = " + hasGranted);

	        Message msg = Message.obtain();
	        
	        if(getIntent()!=null && getIntent().getExtras()!=null)
	        	extras = getIntent().getExtras();  		        	        		
			   	
    		// topApp, mustLockApp and myPackageName feed the log lines only; the message below
    		// reads the extra directly.
    		String topApp=ProcessManager.getTopApplication(this);    		
    		String mustLockApp = extras.get("BlockedApplicatonPackageName").toString();    		
    		ReusableUtil.Log(TAG, "topApp = " +topApp);
    		ReusableUtil.Log(TAG, "mustLockApp = " +mustLockApp);     		
    		     		
    		String myPackageName = getApplication().getPackageName();
    		ReusableUtil.Log(TAG, "myPackageName = " +myPackageName);     		    		
	        
		    // 1 = access granted, 2 = access denied
		    msg.what = hasGranted == true ? 1 : 2;
		    // The blocked package name tells the service which app the grant or denial is for.
		    msg.obj = extras.get("BlockedApplicatonPackageName");
		            
    		ReusableUtil.Log(TAG, "msg.obj = " +msg.obj);
    		
	        try {
	            // If the service has not connected yet, the message is held and sent once
	            // the service connection delivers the Messenger.
	            if(messenger==null)
	            	pendingMsg = msg;
	            else
	            	messenger.send(msg);
	        } catch (Exception e) {
	        	 ReusableUtil.Log(TAG,e);
	        }			
		}		
	}
	
	private List<AppsModel> appsModelList = new ArrayList<AppsModel>();
	
	@Override
	protected void onPause() {	
		ReusableUtil.Log(TAG, "onPause");
		
		ReusableUtil.hideKeyBoard(activity);
		super.onPause();
	}
    @Override
	public void onBackPressed() {
        
		// Back leaves to the home screen and reports a denial before finishing, so the locked app
		// is not revealed underneath.
		ReusableUtil.gotoDesktop(this);
		notifyMonitorService(false);
        ReusableUtil.Log(TAG, "finish();");
		finish();
		
        super.onBackPressed();
        
    }    
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);               
    }
	
	@Override
	 protected void onNewIntent(Intent intent) {	 
	  super.onNewIntent(intent);

	     ReusableUtil.Log(TAG, "onNewIntent");
	     ReusableUtil.Log(TAG, "intent = "+intent);      
	     
	     // Only an intent naming a blocked package replaces the current one; otherwise the title
	     // is rebuilt from the previous intent or the stored extras.
	     if(intent.hasExtra("BlockedApplicatonPackageName"))	            
	          setIntent(intent);
	     	          
	     // Resetting lets the new lock request send its own result.
	     hasNotified=false;
	  
	  setTitleBar();	             
	 }
		
	@Override
	  public void onCreate(Bundle savedInstanceState) {
        	    	
		ReusableUtil.Log(TAG, "onCreate");
		
	  super.onCreate(savedInstanceState);	  
	  
	    activity = this;	   
	    
	     reLockTimeManager = ReLockTimeManager.getInstance(activity);
	     			 	
	  rootView = View.inflate(this,R.layout.authorization, null);
	  setContentView(rootView);

      // Lookup list for the title bar; since setTitleBar stops at the first match, a package
      // present in several lists takes its icon and label from the earliest list added.
      appsModelList.addAll(PackageMonitor.getInstance(this)._recommendAppsModel); 
      appsModelList.addAll(PackageMonitor.getInstance(this)._stronglyRecommendAppsModel);
      appsModelList.addAll(PackageMonitor.getInstance(this)._generalAppsModel);
            
	  hasNotified = false;	  
	  settings = getSharedPreferences("Settings", 0);
	  doBindService();	  	  	  
	  
	  // Keeps the screen on while verification is shown.
	  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     
	  setTitleBar();
	  
	  selectMode = ModeManager.getMode(this);
	  
	  BroadcastReceiveHandler.getInstance().register(this);  
	  getSupportFragmentManager().addOnBackStackChangedListener(this);
	  
	  updateMode();	  	 

	 }

	 @Override
	 protected void onResume(){
	  super.onResume();	  
	 }
	 
	 @Override
	 public void onDestroy(){
	  super.onDestroy();	  

		ReusableUtil.Log(TAG, "onDestroy");
		// Set before the denial call so that, if the message ends up queued, onServiceConnected
		// knows to unbind after sending it.
		destroyed = true;
		notifyMonitorService(false);
        ReusableUtil.Log(TAG, "unbindService");			
		// With a message pending the service must stay bound; the unbind then happens in
		// onServiceConnected.
		if(pendingMsg==null)
			getApplicationContext().unbindService(serviceConnection);										
				
		ReusableUtil.playPowerNotify(this);			  
					
		BroadcastReceiveHandler.getInstance().unregister(this); 
	  
	 }

	  @Override
	  public void onStop() {
	    ReusableUtil.Log(TAG, "onStop");
	    super.onStop();
	  }
	  
	  private void setTitleBar(){
			ReusableUtil.Log(TAG, "setTitleBar");
						
			Drawable lockAppIcon = null;
			String lockAppName = "";
			String lockPackageName = "";
				
	        if(getIntent().getExtras()!=null)	            
	        	extras = getIntent().getExtras();	  
	                
			if(extras.get("BlockedApplicatonPackageName")!=null){
				lockPackageName = (String)extras.get("BlockedApplicatonPackageName");				
			}  		
	        				
			// Linear search by package name; with no match the icon is null and the name empty, so
			// the title is the unlock string followed by a space.
			for(int i=0;i<appsModelList.size();i++){
				
				if(appsModelList.get(i).getPackage_Name().equals(lockPackageName)){
					
					lockAppIcon = appsModelList.get(i).getActivity_Icon();
					lockAppName = appsModelList.get(i).getLabel();
					break;
				}
			}	
				
			setActionBarIcon(lockAppIcon);
			ReusableUtil.Log(TAG, "lockAppName = " + lockAppName);
			setActionBarTitle(getString(R.string.unlock) +" "+ lockAppName);			
				
    }
	
	
	private void setActionBarTitle(String string){
		
		TextView appName = (TextView)rootView.findViewById(R.authorization.title_text);		
		appName.setText(string); 
	}

	private void setActionBarIcon(Drawable drawable){
		
		ImageView appIcon = (ImageView)rootView.findViewById(R.authorization.title_icon);	
		appIcon.setImageDrawable(drawable);  
	}
	
	@Override
	public void update(Object data) {	
				
		// Handles the broadcasts this activity receives as an observer, dispatching on the intent
		// action.
		Intent intent = (Intent)data;
		String action=intent.getAction();
		ReusableUtil.Log(TAG, "action = " + action);
		
		if(action.equals("ACTION_AUTH_VERIFY_SUCCESS")) {			
			onAuthGrant();						
		}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			// Only the home key reason closes the screen; other system dialog closes are ignored.
			if("homekey".equals(reason)){	    						
        		ReusableUtil.Log(TAG, "finish();");
				finish();
				notifyMonitorService(false);
			}				
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){				
			notifyMonitorService(false);
			ReusableUtil.gotoDesktop(this);
    		ReusableUtil.Log(TAG, "finish();");
    		finish();				
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {				
						    	   
		} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {			
			// Offhook and ringing close the screen without reporting here; hasNotified is still
			// false then, so onDestroy sends the denial. Idle does nothing.
			String rec_state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			if(rec_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){ 
			
			}else if(rec_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){ 
				ReusableUtil.Log(TAG, "finish();");
				finish();												 
			}else if(rec_state.equals(TelephonyManager.EXTRA_STATE_RINGING)){	
				ReusableUtil.Log(TAG, "finish();");
				finish();
			}			        
		}								
	}
	
	private SharedPreferences settings;
	ModeManager.Mode selectMode;
	private Handler  handler = new Handler();
	
	
	void updateMode(){
        
		// selectMode is logged but does not change which fragment is shown.
		ReusableUtil.Log(TAG, "ModeManager.Mode = " + selectMode);        	        		
																		
		setTitleBar();	
		switchTab("");
	}
	 
	private void onAuthGrant(){ 	
		// Records the unlock on ReLockTimeManager before reporting the grant.
		reLockTimeManager.setUnLockTime();
		
		notifyMonitorService(true);
		
		ReusableUtil.Log(TAG, "finish();");
		finish();
    }
	 
	 /**
	  * Set when a fragment transaction is queued and cleared in onBackStackChanged, so switchTab
	  * is ignored until the back stack reports the pending change.
	  */
	 private boolean  mShowingBack=false;

	 private void switchTab(String selectTag){
		 
		if (mShowingBack==true) {
			ReusableUtil.Log(TAG, "return mShowingBack");
            return;
        }
        
        mShowingBack = true;
		 
	    // Drops any fragments already shown so only one verification fragment is hosted.
	    ReusableUtil.RemoveAllFragment(activity);
	    
	 	Fragment fragment = null;
	 		    	    
	 	ReusableUtil.Log(TAG, "fragment = " + fragment);

	 		// The body runs once; fragment is null on entry, so the break check never triggers and
	 		// a new VerifyAuthorize is always created.
	 		do{
	 			if(fragment!=null&&fragment instanceof VerifyAuthorize){break;};			
	 			fragment = new VerifyAuthorize(){

					@Override
					public void onViewStateRestored(Bundle savedInstanceState) {
						super.onViewStateRestored(savedInstanceState);
						ReusableUtil.Log(FRAGMENT_TAG, "onViewStateRestored");
					}

					@Override
					protected void onAuthTimeOut() {
						super.onAuthTimeOut();
												
						// A verification timeout counts as a denial: report it, go home and close.
						notifyMonitorService(false);
						ReusableUtil.gotoDesktop(getActivity());
						getActivity().finish();		
						
					}    	        	          	     
	 			};	
	 		}while(false);
	 		
			String tag = VerifyAuthorize.FRAGMENT_TAG;
				    		    		    	    		    	    		    	
			ReusableUtil.Log(TAG, "fragment = " + fragment);
			ReusableUtil.Log(TAG, "selectTag = " + tag);
	    	ReusableUtil.Log(TAG, "replace start");
	    	// addToBackStack makes the commit fire onBackStackChanged, which clears mShowingBack;
	    	// commitAllowingStateLoss lets the replace go through even after state has been saved.
	    	getSupportFragmentManager().beginTransaction()
	    	.addToBackStack(tag)
			.replace(R.authorization.main, fragment, tag)
			.commitAllowingStateLoss();	
	    	ReusableUtil.Log(TAG, "replace end");
	    	    	
			// Posted so the menu is rebuilt after the current message, once the queued transaction
			// has had a chance to run.
			handler.post(new Runnable(){

				@Override
				public void run() {
					invalidateOptionsMenu();
				}		
			});

 	}	 
	 
	 @Override
	 public void onBackStackChanged() {
         ReusableUtil.Log(TAG, "onBackStackChanged");
         
         mShowingBack = false;
     }
}
