/*
 * Verification-code step of registration. The user types a code, or it arrives by broadcast, and
 * Next sends it with the stored mobile or e-mail to ServiceCaller.check_active_code. The reply
 * comes back later as a broadcast delivered to update. A successful check stores the returned
 * apply_id in the shared TmpRegisterInfo fields and opens the password page; a failure shows the
 * server's error text. The fragment observes BroadcastReceiveHandler only between onCreateView and
 * onDestroyView.
 */
package com.bralaro.register;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.util.Map;

import utils.ReusableUtil;
import utils.SwitchPage;

public class RegisterSetActiveCode extends Fragment implements Observer {
	final public static String FRAGMENT_TAG = RegisterSetActiveCode.class.getSimpleName();
	private View rootView;
	private Button btn_next;
	private QEditText edit_enter_verfy_code;
	private TextView txtPhoneNumber;
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	private Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		activity = getActivity();
        settings = activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE);        
        // The editor is taken once here and reused by onCreateView, so onCreate must run before
        // the view is built.
        edit = activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE).edit();
	}

	public void onResume(){
		super.onResume();
	}
    
	public void onPause(){		
		ReusableUtil.hideKeyBoard(activity);
		super.onPause();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_set_active_code, container, false);
		// commit writes synchronously, so FocusTagInRegister names this fragment before its view
		// is returned.
		edit.putString("FocusTagInRegister", FRAGMENT_TAG).commit();
		btn_next = (Button) rootView.findViewById(R.register_set_active_code.btn_next);
		edit_enter_verfy_code = (QEditText) rootView.findViewById(R.register_set_active_code.edit_enter_verfy_code);
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s;
				// The mobile number takes precedence; the e-mail is sent as the identifier only
				// when mobile is empty.
				if(TmpRegisterInfo.mobile.isEmpty()){
					s = TmpRegisterInfo.email;
				} else{
					s = TmpRegisterInfo.mobile;
				}
				ServiceCaller.getInstance().check_active_code(activity, s, edit_enter_verfy_code.getInputText());	
				
			}
		});	
		BroadcastReceiveHandler.getInstance().register(this);

		return rootView;
	}
	
	public void onDestroyView(){
		super.onDestroyView();
		BroadcastReceiveHandler.getInstance().unregister(this);
	}
	
	@Override
	public void update(Object data) {
		Intent intent = (Intent) data;
		String actString = intent.getAction();
		// Web service results and pushed activation codes both arrive through this method; any
		// other action is ignored.
		if(actString.equals("ACTION_WEB_SERVICE_RESULT")) {
			Map<String, Object> map = ServiceCaller.getResult(intent);
			ReusableUtil.Log(FRAGMENT_TAG, "map keys = " + map.keySet());

			if(ServiceCaller.getInstance().isSuccess(map)) {
				// Only a successful check_active_code reply advances; other successful replies
				// fall through silently.
				if(map.get(ServiceCaller.methodName).equals("check_active_code")) {					
					TmpRegisterInfo.RegisterApplyID = map.get("apply_id").toString();

					SwitchPage.switchPage( getActivity(),  SwitchPage.Page.RegisterSetPassword );
				}
			}
			else{
				ReusableUtil.showMsgDialog(activity, map.get(ServiceCaller.error_text).toString());
			}
		} else if (actString.equals("ACTION_RECEIVE_ACT_CODE")){
			// The pushed ACT_CODE only fills the input field; sending it is still left to the Next
			// button.
			String actCode = intent.getStringExtra("ACT_CODE");
			edit_enter_verfy_code.setInputText(actCode);
		}
	}	
}
