/*
 * Email-and-password login page that is shown as one authorization fragment in the login carousel.
 * onCreate builds a PasswordLoginControl from the host activity. onCreateView inflates the form
 * and wires the login button. The button checks that both fields are filled and then hands the
 * email and password to that control. The stop hook clears focus and hides the keyboard when the
 * page is left; the start and reset hooks do nothing.
 */
package com.bralaro.ui.login;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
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

public class LoginEmailPassword extends AuthFragment{
	private View rootView;
	private Activity activity ;
	
	private QEditText email;
	private QEditText passwordEditText;
	private Button submitButton;
    private TextView title_label;
    private PasswordLoginControl passwordControl;
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = getActivity();		
		// Created once per fragment instance and reused for every press of the login button.
		passwordControl = new PasswordLoginControl(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.login_email_password, container, false);
		
		email = (QEditText) rootView.findViewById(R.login_email_password.email);	
		passwordEditText= (QEditText) rootView.findViewById(R.login_email_password.password); 
		title_label = (TextView)  rootView.findViewById(R.login_email_password.label_password);   		
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		email.setVisibility(View.VISIBLE);
		title_label.setText(R.string.email_password_login);
		
		submitButton = (Button)rootView.findViewById(R.login_email_password.login);
        
		submitButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	
           	 // When validation fails, nothing is sent, and the red hint set by IsDataAlreadyInput
           	 // is the only feedback.
           	 if(IsDataAlreadyInput()) {
           		 String mobileOrEmail = email.getInputText();
           		 String password = passwordEditText.getInputText();
           		 //do login
           		passwordControl.sendtoLogin(mobileOrEmail, password);
           	 }
            }
        });

		return rootView;
    }
	/**
	 * Checks the fields in order, email first, and only the first empty field gets a red hint, so
	 * with both empty only email turns red. Returns true only when both fields are non-empty.
	 */
	private boolean IsDataAlreadyInput() {
		boolean isDataAlreadyInput = false;
		if(email.getInputText().isEmpty()) {
			email.setHintTextColor(Color.RED);
		} else if(passwordEditText.getInputText().isEmpty()) {
			passwordEditText.setHintTextColor(Color.RED);
		} else {
			isDataAlreadyInput = true;
		}
		return isDataAlreadyInput;
	}
	
	/**
	 * The fields stay null until onCreateView runs, so these checks let the stop hook run before
	 * the view exists.
	 */
	private void clearFocus(){
		if(email!=null)
			email.clearFocus();
		if(passwordEditText!=null)
			passwordEditText.clearFocus();
	}

	

	@Override
	public void startAuthorizeFunction() {
	}

	@Override
	public void stopAuthorizeFunction() {
		clearFocus();
		ReusableUtil.hideKeyBoard(activity);
	}

	@Override
	public void resetAuthorizeFunction() {		
	}

	
}
