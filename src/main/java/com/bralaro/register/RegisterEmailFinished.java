/*
 * Ends email registration by showing the entered address underlined, taken from the shared
 * TmpRegisterInfo.email. The OK button closes the hosting activity.
 */
package com.bralaro.register;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralaro.qplatform.R;

public class RegisterEmailFinished extends Fragment {
	private View rootView;
	private Activity activity;
	private Button btn_ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is saved here so the OK handler can finish it later.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_email_finish, container,
				false);

		btn_ok = (Button) rootView.findViewById(R.register_email_finish.btn_ok);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishes the whole activity, not just this fragment, so back navigation does not
				// return to the registration pages.
				activity.finish();
			}
		});

		// The underline span covers the whole string, from index 0 to its length.
		SpannableString content = new SpannableString(TmpRegisterInfo.email);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        
        TextView emailView = (TextView) rootView.findViewById(R.register_email_finish.reg_email);
        emailView.setText(content);
        
		return rootView;
	}
}
