/*
 * Mobile-number-and-password login page. The country code field is not typed into: touching it
 * opens the country code selection page. Its text comes from the SelectedCountryCode entry in the
 * shared Settings preferences, read when the view is built, on resume and, while the page is
 * active, on every change to that entry. On login the country code and local number are joined
 * into one digit string and sent with the password through PasswordLoginControl. onDestroyView
 * also runs the stop hook.
 */
package com.bralaro.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralaro.control.login.PasswordLoginControl;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;

import utils.AuthFragment;
import utils.ReusableUtil;
import utils.SwitchPage;

public class LoginMobilePassword extends AuthFragment implements OnSharedPreferenceChangeListener {
	private View rootView;
	private Activity activity ;
	private SharedPreferences settings;
	
	private QEditText country_code;
	private QEditText phone_number;
	private QEditText passwordEditText;
	private Button submitButton;
    private TextView title_label;
    private PasswordLoginControl passwordControl;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = getActivity();		
		passwordControl = new PasswordLoginControl(activity);
		// The same Settings file that the carousel and the country code selection use; the
		// SelectedCountryCode key is shared through it.
		settings = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.login_mobile_password, container, false);
		
		country_code = (QEditText) rootView.findViewById(R.login_mobile_password.country_code);
		// Turns the country code field into a launcher for the selection page instead of an
		// editor.
		country_code.getEditText().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				country_code.getEditText().setFocusableInTouchMode(true);
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
						SwitchPage.switchPage(activity, SwitchPage.Page.SelectCountryCode);
					}
				}
				// Returning false leaves the touch to the edit text's own handling. The selection
				// page opens on ACTION_UP only, not on press or move.
				return false;
			}
		});	
		phone_number = (QEditText) rootView.findViewById(R.login_mobile_password.phone_number);
		phone_number.setInputType(InputType.TYPE_CLASS_NUMBER);
		passwordEditText = (QEditText) rootView.findViewById(R.login_mobile_password.password); 
		title_label = (TextView)  rootView.findViewById(R.login_mobile_password.label_password);   		
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		country_code.setVisibility(View.VISIBLE);
		phone_number.setVisibility(View.VISIBLE);
		title_label.setText(R.string.mobile_password_login);
				
		submitButton = (Button)rootView.findViewById(R.login_mobile_password.login);
        
		submitButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	
           	 if(IsDataAlreadyInput()) {
           		 String formatNumber;
           		 // Only one leading zero is dropped. replaceFirst removes the first "0", which is
           		 // the leading one because startsWith just matched it, so "00912" becomes "0912".
           		 if (phone_number.getInputText().startsWith("0")) {
           			formatNumber = phone_number.getInputText().replaceFirst("0", "");
           		 } else {
           			formatNumber = phone_number.getInputText();
           		 }
           		 
           		 // Example: country code "+886" and phone "0912 345 678" give "912 345 678" after
           		 // the zero is dropped, then "+886912 345 678" when joined, and finally
           		 // "886912345678".
           		 String mobileOrEmail = (country_code.getInputText() + formatNumber).replace(" ", "").replace("+", "");
           		 
           		 String password = passwordEditText.getInputText();
           		 //do login
           		passwordControl.sendtoLogin(mobileOrEmail, password);
           	 }
            }
        });
		// Fills the field from preferences right after it is found, because the listener is only
		// registered once the page is started.
		updateCountryCode();		
		return rootView;
    }
	@Override
	public void onResume() {
		super.onResume();	
		// Reads the code again on resume, which covers a change made while the listener was not
		// registered.
		updateCountryCode();
	}
	/**
	 * Same first-empty-field rule as the email page: country code, then phone, then password. Only
	 * the first empty field gets a red hint.
	 */
	private boolean IsDataAlreadyInput() {
		boolean isDataAlreadyInput = false;
		if(country_code.getInputText().isEmpty()) {
			country_code.setHintTextColor(Color.RED);
		}else if(phone_number.getInputText().isEmpty()) {
			phone_number.setHintTextColor(Color.RED);
		}else if(passwordEditText.getInputText().isEmpty()) {
			passwordEditText.setHintTextColor(Color.RED);
		}else {
			isDataAlreadyInput = true;
		}
		return isDataAlreadyInput;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs the stop hook here so the preference listener is unregistered and the keyboard
		// hidden when the view goes away, even if the carousel never stopped this page.
		stopAuthorizeFunction();
	}
	
	private void clearFocus(){
		if(country_code!=null)
			country_code.clearFocus();
		
		if(phone_number!=null)
			phone_number.clearFocus();

		if(passwordEditText!=null)
			passwordEditText.clearFocus();
	}
	@Override
	public void startAuthorizeFunction() {
		// Registered only while this page is active. Between start and stop, any change to
		// SelectedCountryCode updates the field at once.
		settings.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void stopAuthorizeFunction() {
		clearFocus();
		ReusableUtil.hideKeyBoard(activity);
		// Unregisters in step with the register call in startAuthorizeFunction.
		settings.unregisterOnSharedPreferenceChangeListener(this);	
	}
	@Override
	public void resetAuthorizeFunction() {		
	}
	
	
	/**
	 * Overwrites the field with the stored code, or with an empty string when none is stored. The
	 * null check covers calls made before onCreateView.
	 */
	private void updateCountryCode() {
		if(country_code!=null )
			country_code.getEditText().setText(settings.getString("SelectedCountryCode", ""));
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences s, String key) {
		// Other keys in the shared Settings file are ignored.
		if (key.equals("SelectedCountryCode")) {
       	 	this.updateCountryCode();
        }
	}
	

}
