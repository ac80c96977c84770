/*
 * Shows a choice between the e-mail and mobile registration paths, plus a cancel button. Each
 * button hands a target page and the hosting activity to SwitchPage.switchPage, so the navigator
 * decides what happens next. The fragment keeps no registration data of its own.
 */
package com.bralaro.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralaro.qplatform.R;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;

import utils.SwitchPage;

/**
* Lets the user choose between registering by e-mail or by mobile number.
*/
public class RegisterSelector extends Fragment {
	/**
	* Tag for debug
	*/
	final public static String FRAGMENT_TAG = RegisterSelector.class.getSimpleName();
	/**
	* UI controls.
	*/
	private TextView text_email;
	private Button btnRegEmail;
	private Button btnRegMobile;
	private View rootView;
	private SamsungFingerprintManager SFingerprintManager;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// to the container itself.
		rootView = inflater.inflate(R.layout.register_selector, container, false);

		rootView.findViewById(R.register_selector.lay_reg_email);
		btnRegEmail = (Button) rootView.findViewById(R.register_selector.btn_reg_email);
		text_email = (TextView) rootView.findViewById(R.register_selector.text_email);
		btnRegMobile = (Button) rootView.findViewById(R.register_selector.btn_reg_mobile);
		
		btnRegEmail.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				SwitchPage.switchPage( getActivity(),  SwitchPage.Page.RegisterSetEmail);
			}
		});
		
		btnRegMobile.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				SwitchPage.switchPage( getActivity(),  SwitchPage.Page.RegisterSetMobile);
			}
		});
		
		ImageButton cancelbtn = (ImageButton) rootView.findViewById(R.register_selector.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				cancel_btn_click();
			}
			
		});
				
		return rootView;
	}


   /**
    * Called from the cancel button's listener; it sends the CancelBack page to the navigator with
    * the current host activity.
    */
   protected void cancel_btn_click() {
		SwitchPage.switchPage( getActivity(),  SwitchPage.Page.CancelBack);
	}

	public void init(int main) {

	}
}
