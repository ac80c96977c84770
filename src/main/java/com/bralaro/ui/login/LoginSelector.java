/*
 * Host fragment for the login carousel. It builds a list of auth items, shows their icons in an
 * arc gallery and their fragments in a pager, and keeps the two in step, stopping the page that is
 * left and starting the page that is chosen. As an observer of broadcasts, it starts a licensed
 * login call on each fingerprint, facial, Samsung fingerprint or voice verify success. Web service
 * results then drive the follow-up profile request and the saving of the default account, or an
 * error path that restarts the current page. Subclasses fill in the grant, error and timeout
 * hooks.
 */
package com.bralaro.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.ArcGalleryViewPager;
import com.bralaro.ui.component.AuthFragViewPagerAdapter;
import com.bralaro.ui.component.AuthIconArcAdapter;
import com.bralaro.ui.component.AuthIconArcGallery;
import com.bralaro.ui.component.BralaRoAuthItem;
import com.bralaro.ui.component.BralaRoAuthItem.AuthType;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.LoginUtils;
import utils.ReusableUtil;

public class LoginSelector extends Fragment implements Observer{
	public static final String FRAGMENT_TAG = LoginSelector.class.getSimpleName();
	private View rootView;
	private Button btn_timer;
	 // Sliding Icon View
	private AuthIconArcGallery arc_icon_gallery;
	private AuthIconArcAdapter arc_icon_adapter;
	private ArcGalleryViewPager mViewPager;	
	private FragmentActivity activity;
	
	private QAccountManager accountManager;
	private AuthModeManager authModeManager;
	private LocalLoginManager localLoginManager;
	private AuthFragViewPagerAdapter mAdapter;
	/**
	 * Single source for the icon adapter, the pager adapter and the index-based start and stop
	 * calls, so positions must match across all three.
	 */
	private List<BralaRoAuthItem> items = new ArrayList<BralaRoAuthItem>();
	private SharedPreferences settings;
	private Editor edit;
	/**
	 * Index of the item last started through the gallery listener, used to stop that item on the
	 * next selection; it is 0 until the first selection.
	 */
	private int before_select = 0;
	private AlertDialog errordialog = null;
	private String login_account_id;
	/**
	 * Set by the first login call from a biometric success and cleared by onResume or by a failed
	 * result.
	 */
	private boolean onGrantFlag = false;//防止重複觸發
	private String mobileOrEmail ;
	/**
	 * The order of these calls sets the page order. The Samsung item is added only when
	 * ReusableUtil.isS5 accepts the device, so there are six pages with it and five without, and
	 * the indices after it shift.
	 */
	protected void CreateItems() {		
		 items.clear();
	   addItem(AuthType.EmailPasswordLogin);
	   addItem(AuthType.BralaRoFingerprintLogin); 
	   addItem(AuthType.MobilePasswordLogin);  
	   if(ReusableUtil.isS5(activity)) {
		   addItem(AuthType.SamsungFingerprintLogin); 
	   }		   
	   addItem(AuthType.FacialLogin);  
	   addItem(AuthType.VoiceLogin);  
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = getActivity();
        settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        edit = settings.edit();
        authModeManager = AuthModeManager.getInstance(activity);
    
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.login_selector, container, false);
		
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView" );
		accountManager = QAccountManager.getInstance(getActivity());
		authModeManager = AuthModeManager.getInstance(getActivity());
		localLoginManager = LocalLoginManager.getInstance(getActivity());
		btn_timer = (Button)rootView.findViewById(R.login_selector.btn_timer);
		
	    // Sliding Icon View
		arc_icon_gallery = (AuthIconArcGallery)rootView.findViewById(R.login_selector.arc_icon);
		arc_icon_adapter = new AuthIconArcAdapter(getActivity());
		mViewPager = (ArcGalleryViewPager)rootView.findViewById(R.login_selector.viewpager);
		// back from another page (the country codes), the pages come from the new items, not from the saved pager state
		mViewPager.setSaveEnabled(false);
		 
		 
		CreateItems();		
		initView();		
		
		// start on the middle item
		mViewPager.setCurrentItem((items.size()-1)/2);
		
		getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		// Registered here and unregistered in onDestroyView, so update only receives broadcasts
		// while this view exists.
		BroadcastReceiveHandler.getInstance().register(this);
		
		return rootView;
    }

	

	@Override
	public void onDestroyView(){
		super.onDestroyView();		
		ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView");
	
		ServiceCaller.getInstance().cancelTask();
		//Dismiss Error Dialog
		if(errordialog!=null){
			if(errordialog.isShowing())
				errordialog.dismiss();
		}	
		if(mViewPager!=null)
			mViewPager.removeAllViews();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		BroadcastReceiveHandler.getInstance().unregister(this);
		// Resets the auth timer with false when the view goes away, whereas each page change
		// passes true.
		AuthTimeoutManager.getInstance(getActivity()).resetTimer(false, btn_timer);
	}
	

	/**
	 * Each of the three account-based grants locks paging and then goes through facialLogin with
	 * the account id taken from the broadcast.
	 */
	private void onFacialGrant(String accountId) {
		mViewPager.setPagingEnabled(false);
		facialLogin(accountId);
	}

	 protected void samsungLogin(String accountID) {
		 mViewPager.setPagingEnabled(false);
		 facialLogin(accountID);
	 }
	 
	 private void VoiceLogin(String accountID) {
		 mViewPager.setPagingEnabled(false);
		 facialLogin(accountID);
	 }
	 /**
	  * Looks up the stored password, mobile and email for the account and logs in with the mobile
	  * number when it is non-empty, otherwise with the email. The onGrantFlag check lets only the
	  * first success through until the flag is cleared.
	  */
	 private void facialLogin(String accountID) {
		 if(!onGrantFlag) {
			 onGrantFlag = true;
			 ReusableUtil.Log(FRAGMENT_TAG, "onGrant");
		  
			 String password = localLoginManager.getPassword(accountID);
			 
			 String mobile = localLoginManager.getMobile(accountID);
			 String email = localLoginManager.getEmail(accountID);
			 if(!mobile.isEmpty()){
				 mobileOrEmail = mobile;		
		        } else {
		        	 mobileOrEmail = email;
		        }
			 ReusableUtil.Log(FRAGMENT_TAG, "mobileOrEmail = " + mobileOrEmail);
			 ServiceCaller.getInstance().login_with_license(activity, "", "", "", mobileOrEmail,
				         		password, 
				         		"", "", QConfig.CustomerSDKLicense);
		 }
	 }
	 
	 /**
	  * Fingerprint login sends the device serial number with the license instead of account
	  * credentials. Paging is locked inside the guard here, so a repeated success changes nothing.
	  */
	 private void fingerPrintLogin() {

  		 if(!onGrantFlag) {
			 onGrantFlag = true;
			 mViewPager.setPagingEnabled(false);
			 QDeviceManager deviceManager = QDeviceManager.getInstance(getActivity());
			 ReusableUtil.Log(FRAGMENT_TAG, "onGrant DeviceInfo.SN = " + deviceManager.getSerialNumber());
			 ServiceCaller.getInstance().login_with_license(activity, deviceManager.getSerialNumber(), "", "", "", "", "", "", QConfig.CustomerSDKLicense);
		 }
		 
	 } 
    
	private void initView(){
		
		for(BralaRoAuthItem item : items){			
			arc_icon_adapter.addItem(item.icon_select_reource()); 
		}		
		arc_icon_gallery.setAdapter(arc_icon_adapter);
		arc_icon_gallery.invalidate();
		
		mAdapter = new AuthFragViewPagerAdapter(getActivity().getSupportFragmentManager(), mViewPager, items);
			
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
            public void onPageSelected(int position) {			
				ReusableUtil.Log(FRAGMENT_TAG, "");
				// Follows a swipe in the gallery unless the gallery is itself rolling. When the
				// pager reports flipping, the gallery is synced anyway.
				if(!arc_icon_gallery.isRolling() || mViewPager.isFlipping() )
					arc_icon_gallery.setSelection(position, true);	
				
				ReusableUtil.hideKeyBoard(activity);
				// Every page change hides the keyboard and restarts the authentication timer.
				AuthTimeoutManager.getInstance(getActivity()).resetTimer(true, btn_timer);
			}

			@Override 
			public void onPageScrolled(int position, float arg1, int arg2) {
				ReusableUtil.Log(FRAGMENT_TAG, "");
				// With a single item, each scroll callback starts that item's authorization.
				if(items.size()==1)
				items.get(0).getFragment().startAuthorizeFunction();
			}

			@Override
			public void onPageScrollStateChanged(int state)	{
				ReusableUtil.Log(FRAGMENT_TAG, "");				
			}
        });
		arc_icon_gallery.setOnItemReallySelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
            public void onItemSelected(AdapterView<?> apdapterview, View item_view, final int position, long item_id){
				// Order matters: move the pager, stop the previously started item, start the new
				// one, then record it. If any step throws, the error is only logged and
				// before_select keeps its old value.
				getActivity().runOnUiThread(new Runnable(){
					public void run() {
						try{
							mViewPager.setCurrentItem(position, true);		
							items.get(before_select).getFragment().stopAuthorizeFunction();
							items.get(position).getFragment().startAuthorizeFunction();
							before_select = position;
						} catch (Exception e){
							ReusableUtil.Log(FRAGMENT_TAG, "switch auth item failed: " + e);
						}
					}
				});
				
			}
			
			@Override
            public void onNothingSelected(AdapterView<?> apdapterview){				
			}
			
	    });
	 
	}
	
	protected void addItem(AuthType authtype) {
		items.add(new BralaRoAuthItem(authtype));
    }
	
	@Override
	public void onResume(){
		super.onResume();
		onGrantFlag = false;
	}
	
	
	/**
	 * Hooks for subclasses that are empty here. onAuthGrant runs after the profile is loaded,
	 * onNetWorkErrorDialog on a failed result, and onAuthTimeOut on the timeout broadcast.
	 */
	protected void onAuthGrant(String login_account_id) {

	}
	protected void onNetWorkErrorDialog(String ErrorMsg) {
	}
	protected void onAuthTimeOut() {

	}
	
	@Override
	public void update(Object data) {
		// Every observed object is cast to Intent, and its action string selects the branch.
		Intent intent = (Intent) data;
		String action = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, action);
		if (action.equals("ACTION_LOCK_SCROLL")) {
    		// nothing to do
    	}
		else if (action.equals("ACTION_WEB_SERVICE_RESULT")) {
			Map<String, Object> map = ServiceCaller.getResult(intent);
			ReusableUtil.Log(FRAGMENT_TAG, "map keys = " + map.keySet());
			// On any successful result both paging and the gallery are locked, so the page cannot
			// change during the login follow-up.
			if (ServiceCaller.getInstance().isSuccess(map)) {	
				mViewPager.setPagingEnabled(false);
				arc_icon_gallery.setEnableScroll(false);
				
		    	 String methodName = ServiceCaller.getInstance().getMethodName(map);
	             
		    	 if(methodName.equals("login_with_license")){   	
		    		 ReusableUtil.Log(FRAGMENT_TAG, map.keySet());
		    		 // Kept in a field because the get_profile branch reuses it for
		    		 // setDefaultAccountId and onAuthGrant.
		    		 login_account_id = map.get("login_account_id").toString();		    	         
		    		 String password = settings.getString(QConfig.keyInputPassword, "");
		    		 // The stored input password is removed as soon as it is read, and the error
		    		 // path removes it too, so it lasts only until one login_with_license result
		    		 // arrives.
		    		 settings.edit().remove(QConfig.keyInputPassword).commit();
		    		 LoginUtils.LoginAfter(map, getActivity(), login_account_id, password);
		    		 // Chains the profile fetch, whose result returns through this same method as
		    		 // get_profile.
		    		 ServiceCaller.getInstance().get_profile(activity, "", "", "", "", login_account_id);
		    	 }else  if(methodName.equals("get_profile")) {
		    		 LoginUtils.getProfileAfter(getActivity(), map);
		    		 localLoginManager.setDefaultAccountId(login_account_id);
		    		 onAuthGrant(login_account_id);
				 }
			} else {
				// Only when a biometric grant is in progress is the current page reset and
				// restarted and the flag cleared, which allows another attempt. Password pages
				// never set the flag.
				if(onGrantFlag) {
					int position = mViewPager.getCurrentItem();
					items.get(position).getFragment().resetAuthorizeFunction();
					items.get(position).getFragment().startAuthorizeFunction();
					onGrantFlag = false;
				}
				// Unlocks paging and the gallery on failure, undoing any lock from a grant or an
				// earlier success.
				mViewPager.setPagingEnabled(true);
				arc_icon_gallery.setEnableScroll(true);
				if ("login_with_license".equals(ServiceCaller.getInstance().getMethodName(map)))
					settings.edit().remove(QConfig.keyInputPassword).commit();
				ReusableUtil.Log(FRAGMENT_TAG, map.keySet());
				Object errorText = map.get(ServiceCaller.error_text);
				String errorMsg = errorText != null ? errorText.toString() : null;
				// Falls back to the incorrect_password text when the result has no error_text or
				// an empty one.
				if(errorMsg==null || errorMsg.isEmpty()) {
					errorMsg = getString(R.string.incorrect_password);
				}
				onNetWorkErrorDialog(errorMsg);				
			}
		
			
		}else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			
			if(errordialog!=null){
				if(errordialog.isShowing())
					errordialog.dismiss();
			}
		} else if (action.equals("ACTION_AUTHENTICATION_TIMEOUT")) {
			onAuthTimeOut();
		} else if (action.equals("ACTION_FACIAL_VERIFY_SUCCESS")) {	
			// KEY_ACCOUNT_ID names the account whose stored credentials facialLogin uses.
			String accountid = intent.getStringExtra("KEY_ACCOUNT_ID");
			onFacialGrant(accountid);
		}else if (action.equals("ACTION_FINGER_VERIFY_SUCCESS")) {	
			fingerPrintLogin();
		}else if (action.equals("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS")) {	
			String accountid = intent.getStringExtra("KEY_ACCOUNT_ID");
			samsungLogin(accountid);
		
		}else if (action.equals("ACTION_VOICE_VERIFY_SUCCESS")) {	
			String accountid = intent.getStringExtra("KEY_ACCOUNT_ID");
			VoiceLogin(accountid);
		}
		
	}
	/**
	 * Position in items order, so it depends on whether the Samsung item was added.
	 */
	public int getCurrentPage() {
		return mViewPager.getCurrentItem();
	}
}
