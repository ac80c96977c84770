/*
 * Collects an e-mail, a password with its confirmation, and the licence agreement, then validates
 * them when Next is pressed. On success it stores the values in the shared TmpRegisterInfo fields
 * and calls ServiceCaller.email_registration with a nickname taken from the e-mail. The reply
 * arrives as a broadcast through update, which opens the finished page on a successful
 * registration reply or shows the server's error text. Default hint and text colours are captured
 * right after the view is built, so each Next press can restore them before marking invalid fields
 * in red again.
 */
package com.bralaro.register;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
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

import utils.EmailValidator;
import utils.ReusableUtil;
import utils.SwitchPage;

public class RegisterSetEmail extends Fragment implements Observer {
	final public static String FRAGMENT_TAG = RegisterSetEmail.class.getSimpleName();

	private View rootView;
	private Button btnNext;
	private CheckBox chb_argee;
	private List<String> list_Data;
	private QEditText edit_email;
	private QEditText edit_password;
	private QEditText edit_confirm_password;
	private TextView text_argee;
	private ImageButton img_btn_cancel;
	private Activity activity;
	private Map<String, String> code_name_map = new HashMap<String, String>(); // <code name, code>
	private Map<String, String> code_map = new HashMap<String, String>(); // <code, name>

    private ColorStateList argee_clr;
    private ColorStateList email_clr;
    private ColorStateList password_clr;
    private ColorStateList repassword_clr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    activity = getActivity();
	    
	    String[] codes = activity.getResources().getStringArray(R.array.country_Code_array); // country_Code_array
	    String[] names = activity.getResources().getStringArray(R.array.country_array); // country_array
	    for(int i = 0; i < codes.length; i++){
	    	// Both resource arrays are read by the same index, so they must be in matching order,
	    	// and names needs at least as many entries as codes or the loop throws. A code "X"
	    	// with name "Y" gives the key "X Y"; a repeated code overwrites its earlier entry in
	    	// code_map.
	    	code_name_map.put(codes[i] + " " + names[i], codes[i]);
	    	code_map.put(codes[i], names[i]);
	    }
	    list_Data = new ArrayList<String>(code_name_map.keySet());
	    // Sorted as plain strings on the display key, so entries order by code text first, e.g.
	    // "+1 ..." before "+44 ...".
	    Collections.sort(list_Data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		rootView = inflater.inflate(R.layout.register_set_email, container, false);
		edit_email = (QEditText) rootView.findViewById(R.register_set_email.edit_email);
		chb_argee = (CheckBox) rootView.findViewById(R.register_set_email.chb_argee);
		edit_password = (QEditText) rootView.findViewById(R.register_set_email.edit_password);
		// Setting the password input type in code masks both fields whatever input type the layout
		// declares.
		edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit_confirm_password = (QEditText) rootView.findViewById(R.register_set_email.edit_confirm_password);
		edit_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		img_btn_cancel = (ImageButton) rootView.findViewById(R.register_set_email.img_btn_cancel);		
		img_btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwitchPage.switchPage( getActivity(),  SwitchPage.Page.CancelBack);
			}
		});
		btnNext = (Button) rootView.findViewById(R.register_set_email.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pass starts true and every failed check clears it, so all checks run and every
				// invalid field is marked in the same press.
				boolean pass = true;
				
				// Restoring the captured colours first keeps red marks from an earlier press off
				// fields that are now valid.
				resetLayoutSetting();
				
				// An empty address colours the hint, while a malformed one colours the typed text.
				if(edit_email.getInputText().isEmpty()){
		        	edit_email.setHintTextColor(Color.RED);
		        	pass = false;		        	
				} 

				if( !EmailValidator.validate(edit_email.getInputText()) ){
					edit_email.setInputTextColor(Color.RED);
		        	pass = false;				
				}
				
				// Lengths 6 through 16 pass; a 5- or 17-character password fails, and both fields
				// are cleared so the user types them again.
				if(edit_password.getInputText().length() < 6 || edit_password.getInputText().length() > 16){
					edit_password.setInputText("");
					edit_confirm_password.setInputText("");
					edit_password.setHintTextColor(Color.RED);
					edit_confirm_password.setHintTextColor(Color.RED);
					
					String error_msg = getString(R.string.register_pwd);
					ReusableUtil.showMsgDialog(activity, error_msg);
					pass = false;
				}
				// Runs after the length check, which may already have cleared both fields; two
				// empty strings are equal, so in that case this check passes.
				if(!edit_password.getInputText().equals(edit_confirm_password.getInputText())){
					edit_password.setInputText("");
					edit_confirm_password.setInputText("");
					edit_password.setHintTextColor(Color.RED);
					edit_confirm_password.setHintTextColor(Color.RED);
					String error_msg = getString(R.string.passwords_do_not_match);
					ReusableUtil.showMsgDialog(activity, error_msg);
					pass = false;
				}
                				
				if(!chb_argee.isChecked()){
					text_argee.setTextColor(Color.RED);
			        	pass = false;					
				}
				
				if(pass){
					TmpRegisterInfo.mobile = ""+System.currentTimeMillis();
					TmpRegisterInfo.email = edit_email.getInputText();
					TmpRegisterInfo.password = edit_password.getInputText();
					ReusableUtil.Log(FRAGMENT_TAG, " TmpRegisterInfo.email = " + TmpRegisterInfo.email);
					// the part before '@' serves as the initial nickname
					String tmp_nick = TmpRegisterInfo.email.split("@")[0];
					ServiceCaller.getInstance().email_registration(activity, TmpRegisterInfo.email, tmp_nick ,TmpRegisterInfo.password);
				}								
			}
		});
		text_argee = (TextView) rootView.findViewById(R.register_set_email.text_argee);
		text_argee.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), QWebView.class);
				intent.putExtra("KEY_SHOW_TITLEBAE" , false);
				intent.putExtra("KEY_PATH", "http://www.app-host.example/docs/software_license.php");
				startActivity(intent);
			}
		});
		
		// Registered here and unregistered in onDestroyView, so web service results are handled
		// only while this view exists.
		BroadcastReceiveHandler.getInstance().register(this);
		// Must run after text_argee has been looked up above, or reading its colours would throw.
		getInitLayoutSetting();				
		 return rootView;
	}
	
	public void onPause(){
		super.onPause();
		ReusableUtil.hideKeyBoard(activity);
	}
	
	public void onDestroyView(){
		super.onDestroyView();
		BroadcastReceiveHandler.getInstance().unregister(this);		
	}
	
	public void onResume(){
		super.onResume();								
	}

    /**
     * Reads from the inner EditText, the same widget that resetLayoutSetting writes back to.
     */
    private void getInitLayoutSetting(){
    	email_clr = edit_email.getEditText().getHintTextColors();
    	password_clr = edit_password.getEditText().getHintTextColors();
    	repassword_clr = edit_confirm_password.getEditText().getHintTextColors();
        argee_clr = text_argee.getTextColors();
    }

	private void resetLayoutSetting(){		
        edit_email.getEditText().setHintTextColor(email_clr);
        edit_password.getEditText().setHintTextColor(password_clr);
        edit_confirm_password.getEditText().setHintTextColor(repassword_clr);
        text_argee.setTextColor(argee_clr);        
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
				// Only a successful registration reply advances; other successful replies are
				// ignored.
				if(map.get(ServiceCaller.methodName).equals("registration")) {
					SwitchPage.switchPage( getActivity(),  SwitchPage.Page.RegisterEmailFinished );
					
				}
			}
			else{
				ReusableUtil.showMsgDialog(activity, map.get(ServiceCaller.error_text).toString());
			}
		}
	}	
}
