/*
 * Runs the registration step where the user sets a password, then drives a chain of web-service
 * calls whose results come back as broadcast Intents to update. The button handler validates the
 * two fields, stores the password in TmpRegisterInfo and calls activation. Each successful result
 * in update issues the next call: activation leads to login_with_license, then to binding_services
 * or get_profile, then optionally to check_device_status and binding_device, and finally to the
 * enrolment selector page. The fragment is registered as an observer in onCreateView and
 * unregistered in onDestroyView, so results are handled only while its view exists.
 */
package com.bralaro.register;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.hardware.USBManager;
import com.elrevia.software.patterns.Observer;

import java.util.Map;

import utils.LoginUtils;
import utils.ReusableUtil;
import utils.SwitchPage;

/**
 * Implementing Observer lets BroadcastReceiveHandler deliver notifications to update while this
 * fragment is registered.
 */
public class RegisterSetPassword extends Fragment implements Observer {
	/**
	 * Also written to the "Settings" preferences under FocusTagInRegister when the view is
	 * created.
	 */
	static public final String FRAGMENT_TAG = RegisterSetPassword.class.getSimpleName();
	private View rootView;
	private QAccountManager qmLoginAccount;
	private QDeviceManager qDeviceManager;
	private SharedPreferences settings;
	private QEditText  edit_password;
	private QEditText  edit_confirm_password;
	private Button btnNext;
	private Button btn_next;
	private ImageButton  img_btn_cancel;
	
	/**
	 * The editor is created in onCreate, and onCreateView relies on it, which the fragment
	 * lifecycle order ensures.
	 */
	private SharedPreferences.Editor edit;
	private Activity activity;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		// Mode 0 is Context.MODE_PRIVATE.
		settings = activity.getSharedPreferences("Settings", 0);
		edit = settings.edit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_set_password, container, false);
		

		// Records this page as the focused registration page; commit writes synchronously before
		// the view is returned.
		edit.putString("FocusTagInRegister", FRAGMENT_TAG).commit();
		// reference to login account manager
		qmLoginAccount = QAccountManager.getInstance(getActivity());
		qDeviceManager = QDeviceManager.getInstance(getActivity());


		btnNext = (Button)rootView.findViewById(R.register_set_password.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.switchPage(getActivity(),SwitchPage.Page.RegisterEnrolSelector);
			}
		});


		edit_password =(QEditText)rootView.findViewById(R.register_set_password.edit_password);
		// The combined flags make the field mask its characters as a password.
		edit_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit_confirm_password =(QEditText)rootView.findViewById(R.register_set_password.edit_confirm_password);
		edit_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		btn_next=(Button)rootView.findViewById(R.register_set_password.btn_next);
		
		img_btn_cancel = (ImageButton)rootView.findViewById(R.register_set_password.img_btn_cancel);
		img_btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReusableUtil.hideKeyBoard(activity);
				ReusableUtil.Log(FRAGMENT_TAG, "backImageView click");
				getActivity().finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {

				// The length check comes before the equality check, so two matching entries
				// shorter than 6 characters are still rejected. For example, "abc12" typed twice
				// is 5 characters long and lands in the else branch, which clears both fields.
				if(edit_password.getInputText().length() >= 6 && edit_confirm_password.getInputText().length() >= 6)
				{	
					if(!edit_password.getInputText().equals(edit_confirm_password.getInputText()))
					{
						// On a mismatch, the user sees a toast, both fields are emptied and the
						// hints turn red so the empty fields stand out.
						ReusableUtil.ToastAlways(activity, getString(R.string.passwords_do_not_match));
						
						edit_password.setInputText("");
						edit_confirm_password.setInputText("");
						edit_password.setHintTextColor(Color.RED);
						edit_confirm_password.setHintTextColor(Color.RED);
						
					}else
					{
						// The password is kept in the shared static so that update can reuse it
						// for login_with_license after activation succeeds.
						TmpRegisterInfo.password=edit_password.getInputText();
						PasswordManager.findPasswordManager(getActivity(), "").savePassword(TmpRegisterInfo.password);
						
						// The result arrives later in update with the method name "activation".
						ServiceCaller.getInstance().activation(activity, TmpRegisterInfo.RegisterApplyID, TmpRegisterInfo.mobile, TmpRegisterInfo.password, "", "");
					}
				}
				else
				{
					edit_password.setInputText("");
					edit_confirm_password.setInputText("");
					edit_password.setHintTextColor(Color.RED);
					edit_confirm_password.setHintTextColor(Color.RED);
				}
			}
		});

		// Paired with unregister in onDestroyView; without it, update would never receive service
		// results.
		BroadcastReceiveHandler.getInstance().register(this);
		return rootView;
	}
	
	@Override
    public void onPause() {
	    super.onPause();
	    ReusableUtil.hideKeyBoard(activity);
    	
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		BroadcastReceiveHandler.getInstance().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void update(Object arg) {
		// Every notification is cast to Intent; actions other than ACTION_WEB_SERVICE_RESULT are
		// only logged.
		Intent intent = (Intent)arg;
		final String actString = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, "actString = " + actString);
		if(actString.equals("ACTION_WEB_SERVICE_RESULT"))
		{
			final Map<String, Object> map = ServiceCaller.getResult(intent);
			final String methodName = (String)map.get(ServiceCaller.methodName);
			//
			// if success
			//
			ReusableUtil.Log(FRAGMENT_TAG, "map keys = " + map.keySet());
			
			// On success, the branch is chosen by method name, and each branch starts the next
			// call in the chain.
			if(ServiceCaller.getInstance().isSuccess(map)){

				if (methodName.equals("activation")) {
					ReusableUtil.Log(FRAGMENT_TAG, "map keys = " + map.keySet());
					// Logs in with the mobile number and password stored by the button handler,
					// plus the SDK license constant.
					ServiceCaller.getInstance().login_with_license(activity, "", "", "", TmpRegisterInfo.mobile, TmpRegisterInfo.password, "", "", QConfig.CustomerSDKLicense);					
					

				} 

				else if (methodName.equals("login_with_license")) {
					
                    String login_account_id=map.get("login_account_id").toString();
                    // The password is read again from the field, not from TmpRegisterInfo.
                    String password=edit_password.getInputText();
                    
			    	LoginUtils.LoginAfter(map,getActivity(),login_account_id,password);
			    	

			    	// With no email, binding is skipped and the profile is fetched directly; with
			    	// an email, the email is bound to the new account first.
			    	if(TmpRegisterInfo.email.isEmpty()){
			    		
			    		ServiceCaller.getInstance().get_profile(activity, "", "", "", "", qmLoginAccount.getLoginAccountId());					    		
			    		
			    	}
			    	else{
			    	    
			    	    ServiceCaller.getInstance().binding_services(getActivity(), login_account_id, TmpRegisterInfo.email);
			    	    
					}
				}

				else if (methodName.equals("binding_unbinding")) {
					// After a binding_unbinding result, the profile is fetched for the logged-in
					// account.
					final String accountId = qmLoginAccount.getLoginAccountId();
					ServiceCaller.getInstance().get_profile(activity, "", "", "", "", accountId);						

				} 
				
				else if(ServiceCaller.getInstance().getMethodName(map).equals("get_profile")){
				    
					LoginUtils.getProfileAfter(getActivity(), map);
					
					final String accountId = qmLoginAccount.getLoginAccountId();
					// verify compares this device's serial number with the one stored by SNManager
					// for the account.
					boolean verify = SNManager.findSNManager(getActivity(), accountId).verify(
							qDeviceManager.getSerialNumber());
					
					// The device status is queried only when a USB device is attached, USB
					// permission is held and the serial number does not verify. Otherwise this
					// skips straight to the enrolment selector.
					if(USBManager.isDeviceAttached(activity) && USBManager.hasPermission(activity) && !verify){
						ServiceCaller.getInstance().check_device_status(activity, "", qDeviceManager.getSerialNumber(), "","",qmLoginAccount.getLoginAccountId());
			        	
					}
					else{
					    SwitchPage.switchPage(getActivity(),SwitchPage.Page.RegisterEnrolSelector);
					}

				} 
				else if(methodName.equals("check_device_status")){

					final String accountId = qmLoginAccount.getLoginAccountId();
					ReusableUtil.Log(FRAGMENT_TAG, "login_account_id = " + accountId);
					
					// The password saved for this account is sent together with both key strings
					// to bind the device.
					String password_raw= PasswordManager.findPasswordManager(getActivity(), accountId).getPassword();
					ServiceCaller.getInstance().binding_device(activity, "", qDeviceManager.getSerialNumber(), "", "", accountId, password_raw, QKeyManager.getInstance(getActivity()).getPublicKeyString(),QKeyManager.getInstance(getActivity()).getPrivateKeyString());

				} 
				else if (methodName.equals("binding_device")) {
					final String accountId = qmLoginAccount.getLoginAccountId();
					// After the binding result is processed, registration moves on to enrolment,
					// just as the get_profile branch does when no device check is needed.
					LoginUtils.binding_deviceAfter(getActivity(), map, accountId);
			        
					SwitchPage.switchPage(getActivity(),SwitchPage.Page.RegisterEnrolSelector);

				} 
			}
			
			//
			// failed
			//
			else {
			    
			    // A failed device-status check still moves on to enrolment. Any other failure
			    // shows the service's error_text in a dialog and keeps the user on this page.
			    if(methodName.equals("check_device_status"))
			        SwitchPage.switchPage(getActivity(),SwitchPage.Page.RegisterEnrolSelector);
			    else
			        ReusableUtil.showMsgDialog(activity, map.get(ServiceCaller.error_text).toString());
			}
	}
}

}
