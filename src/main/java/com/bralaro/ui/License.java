/*
 * Shows the license text loaded from the license.txt asset with two buttons. Allow stores the
 * contacts-update permission flag in the "Settings" preferences, then switches to the verify page
 * for existing accounts or to the register-or-login selector otherwise. Don't allow finishes the
 * host activity.
 */
package com.bralaro.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;

import java.io.IOException;
import java.io.InputStream;

import utils.ReusableUtil;
import utils.SwitchPage;

public class License extends Fragment{
	public static final String FRAGMENT_TAG = License.class.getSimpleName();
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	private View rootView;
	private TextView txt_allow_string,txt_detial_string;
	private Button btn_allow,btn_dont_allow;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReusableUtil.Log(FRAGMENT_TAG,"onCreateView");
		rootView = inflater.inflate(R.layout.ui_license, container , false);
        // The editor is created here and reused later by the Allow click handler.
        settings = getActivity().getSharedPreferences("Settings", 0);
        edit = settings.edit();

		// Text Format 
		String strTmp = readLicense();
        txt_allow_string = (TextView) rootView.findViewById(com.bralaro.qplatform.R.ui_license.txt_allow_string);
        txt_detial_string = (TextView) rootView.findViewById(com.bralaro.qplatform.R.ui_license.txt_detial_string);
        txt_detial_string.setText(strTmp);
        
        // Allow Button
        btn_allow = (Button) rootView.findViewById(R.ui_license.btn_allow);
        btn_allow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ReusableUtil.Log(FRAGMENT_TAG,"");
				// commit writes synchronously and returns whether it succeeded. That result is
				// only logged, and navigation continues either way.
				boolean commit = edit.putBoolean(QConfig.isAllowUpdateContacts, true).commit();
				ReusableUtil.Log(FRAGMENT_TAG,"commit = "+commit);
				// Existing accounts skip registration and go straight to verification.
				if (QAccountManager.getInstance(getActivity()).isBralaRoUser()) {
					SwitchPage.switchPage(getActivity(), SwitchPage.Page.MainVerify);
				}else{
					SwitchPage.switchPage(getActivity(), SwitchPage.Page.RegisterOrLoginSelector);
				}

			}
		});
        
        // Don't allow button
        btn_dont_allow = (Button) rootView.findViewById(R.ui_license.btn_dont_allow);
        btn_dont_allow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ReusableUtil.Log(FRAGMENT_TAG,"");
				getActivity().finish();
			}
		});
        
        return rootView;
        
    }
	/**
	 * Returns an empty string if the asset cannot be opened or read, so the text view shows
	 * nothing instead of failing. The finally block closes the stream on both paths and logs any
	 * close error.
	 */
	private String readLicense() {
		String strLicense = "";
		InputStream inputStream = null;
		try{
			inputStream = getActivity().getAssets().open("license.txt");
			strLicense = ReusableUtil.readFileAsString(inputStream);
		}catch(Exception e){
			ReusableUtil.Log(FRAGMENT_TAG,e);
		}finally{
			if (inputStream != null) {
				try {   
					inputStream.close();
				} catch (IOException e) {
					ReusableUtil.Log(FRAGMENT_TAG,e);
				}
			}
		}

		return strLicense;
	}
	/**
	 * Overridden with an empty body, so this fragment adds nothing to the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
		
}
