/*
 * Shows the first choice between registering and logging in, sending each button to its page. The
 * logo is also handed to ReusableUtil.RegisterChangeDebugModeListener.
 */
package com.bralaro.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bralaro.qplatform.R;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;

import utils.ReusableUtil;
import utils.SwitchPage;

public class RegisterOrLoginSelector extends Fragment {
	public static final String FRAGMENT_TAG = RegisterOrLoginSelector.class
			.getSimpleName();
	private View rootView;
	private SamsungFingerprintManager SFingerprintManager;
	private Button btnRegEmail;
	private Button btnRegMobile;
	private Button btn_login;
	private Button btn_register;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_or_login_selector,
				container, false);

		btn_login = (Button) rootView.findViewById(R.register_or_login_selector.btn_login);
		btn_register = (Button) rootView.findViewById(R.register_or_login_selector.btn_register);
		
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Register opens the page for choosing a registration method.
				SwitchPage.switchPage(getActivity(), SwitchPage.Page.RegisterSelector);
			}
		});
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login opens the main login page.
				SwitchPage.switchPage(getActivity(), SwitchPage.Page.MainLogin);
			}
		});
		
		ImageView logo = (ImageView) rootView.findViewById(R.register_or_login_selector.icon_reg_logo);
		// Passes the logo view to the debug-mode listener helper.
		ReusableUtil.RegisterChangeDebugModeListener(getActivity(), logo);
		
		return rootView;
	}

	protected void cancel_btn_click() {
		// Switches back with the CancelBack page, the same target the country code selector's back
		// key uses.
		SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
	}

	public void init(int main) {
	}
}
