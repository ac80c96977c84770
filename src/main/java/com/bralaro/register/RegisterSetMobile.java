/*
 * Collects a country code, a mobile number and the licence agreement. Next builds a digits-only
 * number, stores it in TmpRegisterInfo.mobile and asks ServiceCaller.check_register_info about it.
 * The country code is not typed: touching its field opens the country-code page, and the chosen
 * value comes back through the SelectedCountryCode key in the Settings preferences, which this
 * fragment listens to. A successful reply stores active_code and opens the verification-code page;
 * a failure shows the server's error text. The broadcast and preference listeners are attached in
 * onCreateView and detached in onDestroyView.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QWebView;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ReusableUtil;
import utils.SwitchPage;

public class RegisterSetMobile extends Fragment implements Observer, SharedPreferences.OnSharedPreferenceChangeListener {
	final public static String FRAGMENT_TAG = RegisterSetMobile.class.getSimpleName();

	private View rootView;
	private Button btnNext;
	private CheckBox chb_argee;
	private List<String> list_Data;
	private QEditText edit_mobile;
	private QEditText edit_county_code;
	private QEditText edit_county_name;
	private SharedPreferences settings;
	private TextView text_argee;
	private ImageButton img_btn_cancel;
	private Activity activity;
	private Map<String, String> code_name_map = new HashMap<String, String>(); // <code name, code>
	private Map<String, String> code_map = new HashMap<String, String>(); // <code, name>

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    activity = getActivity();
	    
	    String[] codes = activity.getResources().getStringArray(R.array.country_Code_array); // country_Code_array
	    String[] names = activity.getResources().getStringArray(R.array.country_array); // country_array
	    for(int i = 0; i < codes.length; i++) {
	    	// Same pairing as on the e-mail page: the key "code name" maps to the code, and each
	    	// code maps to its name.
	    	code_name_map.put(codes[i] + " " + names[i], codes[i]);
	    	code_map.put(codes[i], names[i]);
	    }
	    list_Data = new ArrayList<String>(code_name_map.keySet());
	    Collections.sort(list_Data);

        // Kept so the view code can read SelectedCountryCode and listen for changes to it.
        settings = activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		rootView = inflater.inflate(R.layout.register_set_mobile, container, false);

		edit_county_name = (QEditText) rootView.findViewById(R.register_set_mobile.edit_country_name);
		edit_county_name.setVisibility(View.INVISIBLE);
		
		edit_county_code = (QEditText) rootView.findViewById(R.register_set_mobile.edit_country_code);
        edit_county_code.getEditText().setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					// Returning false lets the EditText handle the touch as well. The page switch
					// fires only on ACTION_UP, so one tap opens the picker once rather than on
					// both press and release.
					edit_county_code.getEditText().setFocusableInTouchMode(true);
					
					if (event.getAction() == MotionEvent.ACTION_UP){
						SwitchPage.switchPage(activity, SwitchPage.Page.SelectCountryCode);
					}
					return false;
				}
		});
		
		edit_mobile = (QEditText) rootView.findViewById(R.register_set_mobile.edit_mobile);
		edit_mobile.setInputType(InputType.TYPE_CLASS_NUMBER);
		chb_argee = (CheckBox) rootView.findViewById(R.register_set_mobile.chb_argee);
		img_btn_cancel = (ImageButton) rootView.findViewById(R.register_set_mobile.img_btn_cancel);
		img_btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
			}
		});
		btnNext = (Button) rootView.findViewById(R.register_set_mobile.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks stop at the first failure, so each press marks only one field.
				if(edit_county_code.getInputText().isEmpty()) {
					edit_county_code.setHintTextColor(Color.RED);
				} else if(edit_mobile.getInputText().isEmpty()) {
					edit_mobile.setHintTextColor(Color.RED);
				} else if (!chb_argee.isChecked()) {
					text_argee.setTextColor(Color.RED);
				} else {
					// country code without '+', followed by the number without its leading zero
					String inputCountryCode = edit_county_code.getInputText().replace("+", "");
					// Example: code "+44" and number "07911" give "44" + "7911" = "447911".
					// replaceFirst removes only the first '0', which startsWith guarantees is the
					// leading one, so "007" becomes "07".
					TmpRegisterInfo.mobile = inputCountryCode + ((edit_mobile.getInputText().startsWith("0"))? edit_mobile.getInputText().replaceFirst("0", "") : edit_mobile.getInputText());
					ReusableUtil.Log(FRAGMENT_TAG, " TmpRegisterInfo.tel = " + TmpRegisterInfo.mobile);
					ServiceCaller.getInstance().check_register_info(activity , TmpRegisterInfo.mobile);
				}
			}
		});
		text_argee = (TextView) rootView.findViewById(R.register_set_mobile.text_argee);
		text_argee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), QWebView.class);
				intent.putExtra("KEY_SHOW_TITLEBAE", false);
				intent.putExtra("KEY_PATH" , "http://www.app-host.example/docs/software_license.php");
				startActivity(intent);
			}
		});
		
		// Fills the field from preferences before the listener is attached, so a code chosen
		// earlier shows when the view is rebuilt.
		updateCountryCode();
		
		BroadcastReceiveHandler.getInstance().register(this);
        // Paired with the unregister in onDestroyView; the callback reaches updateCountryCode,
        // which writes into this view's field.
        settings.registerOnSharedPreferenceChangeListener(this);
		return rootView;
	}

	public void onPause(){
		super.onPause();
		ReusableUtil.hideKeyBoard(activity);
	}
	
	public void onDestroyView(){
		super.onDestroyView();
		BroadcastReceiveHandler.getInstance().unregister(this);
        settings.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void onResume(){
		super.onResume();								
	}
	@Override
	public void update(Object data) {
		Intent intent = (Intent) data;
		String actString = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, "actString = " + actString);
		if(actString.equals("ACTION_WEB_SERVICE_RESULT")) {
			Map<String, Object> map = ServiceCaller.getResult(intent);
			ReusableUtil.Log(FRAGMENT_TAG, "map keys = " + map.keySet());

			if(ServiceCaller.getInstance().isSuccess(map)) {                
				if(map.get(ServiceCaller.methodName).equals("check_register_info")) {                     
					// Stores the server-issued code in the shared registration fields before
					// switching pages.
					TmpRegisterInfo.activeCode = map.get("active_code").toString();
					ReusableUtil.Log(FRAGMENT_TAG, "TmpRegisterInfo.activeCode = " + TmpRegisterInfo.activeCode);
					SwitchPage.switchPage(getActivity(),  SwitchPage.Page.RegisterSetActiveCode);
				}
			} else {
				ReusableUtil.showMsgDialog(activity, map.get(ServiceCaller.error_text).toString());
			}
		}
	}

	private void updateCountryCode() {
		// Null until onCreateView has looked the field up.
		if (edit_county_code != null) {
			// A missing key yields an empty field, which the Next check then rejects.
			edit_county_code.getEditText().setText(settings.getString("SelectedCountryCode", ""));
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys in the shared Settings file, such as FocusTagInRegister, are ignored.
		if (key.equals("SelectedCountryCode")) {
			updateCountryCode();
		}
	}
}
