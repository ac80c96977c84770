/*
 * A fragment that changes the signed-in account's password. It reads old, new and confirm values,
 * checks their length and that new matches confirm, then sends a change-password request through
 * the ServiceCaller singleton. The reply does not come back from that call: it arrives as an
 * Intent through BroadcastReceiveHandler into update(). The fragment listens from onCreateView
 * until onDestroyView, and onDestroyView also cancels any pending service task. The new_password
 * field carries the value from the request to the reply, so update() can save it locally once the
 * server accepts it.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralaro.applock.ApplockFragmentActivity;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.QPlatformActivity;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.util.Map;

import utils.ReusableUtil;
import utils.SwitchPage;

public class EnrolPassword extends Fragment implements Observer {
	public static final String FRAGMENT_TAG = EnrolPassword.class
			.getSimpleName();
	public static final int REQUEST = 210;
	public static final int FIRST_SETTINGS_PW = 2;
	private View rootView;
	private TextView messageTextView = null;
	private Button saveButton = null;
	private QEditText passwordConfirmEditText = null;
	private QEditText passwordEditText = null;
	private Activity activity;
	private QEditText editOldPassword;
	/**
	 * These three are filled in just before the request is sent; new_password is read again in
	 * update() after a successful reply.
	 */
	private String login_account_id;
	private String old_password;
	private String new_password;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is kept here because update() and onDestroyView use it, including when
		// a reply arrives after the click handler has finished.
		activity = this.getActivity();
		ReusableUtil.Log(FRAGMENT_TAG, "onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.enrol_settingpassword, container,
				false);
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		// setEvent looks up every input in rootView, so it has to run after the inflate above.
		setEvent();
		ImageButton cancelbtn = (ImageButton) rootView
				.findViewById(R.enrol_settingpassword.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
					cancel_btn_click();
			}
		});
		// Registering here is what routes web-service broadcasts into update(); the matching
		// unregister is in onDestroyView.
		BroadcastReceiveHandler.getInstance().register(this);
		return rootView;
	}

    @Override
	public void onDestroyView() {
		ReusableUtil.hideKeyBoard(activity);
		super.onDestroyView();
		// Cancelling the pending request stops a late reply from arriving after the view has gone.
		ServiceCaller.getInstance().cancelTask();
		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	private void setEvent() {
		editOldPassword = (QEditText) rootView
				.findViewById(R.enrol_settingpassword.old_password);
		editOldPassword.getEditText().setHint(R.string.old_password);
		// The password variation is combined with TYPE_CLASS_TEXT because a variation flag does
		// nothing without an input class.
		editOldPassword.getEditText().setInputType(
				InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		// 提示框
		messageTextView = (TextView) rootView
				.findViewById(R.enrol_settingpassword.textViewMessage);
		// 新密碼
		passwordEditText = (QEditText) rootView
				.findViewById(R.enrol_settingpassword.new_password);
		passwordEditText.getEditText().setHint(R.string.new_password);
		passwordEditText.getEditText().setInputType(
				InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		// 密碼驗證
		passwordConfirmEditText = (QEditText) rootView
				.findViewById(R.enrol_settingpassword.confirm_password);
		passwordConfirmEditText.getEditText().setHint(
				R.string.confirm_password1);
		passwordConfirmEditText.getEditText().setInputType(
				InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		saveButton = (Button) rootView
				.findViewById(R.enrol_settingpassword.ok);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// All three fields need at least six characters. For example, "abc123" passes and
				// "abc12" fails, and a failure clears all three fields and shows the register_pwd
				// hint in red.
				if ((passwordEditText.getInputText().toString().length() >= 6)
						&& (passwordConfirmEditText.getInputText().toString()
								.length() >= 6)
						&& (editOldPassword.getInputText().toString().length() >= 6)) {
					// On a mismatch only the new and confirm fields are cleared, so the old
					// password stays filled in for the next try.
					if (!passwordEditText.getInputText()
							.toString()
							.equals(passwordConfirmEditText.getInputText()
									.toString())) {
						passwordConfirmEditText.setInputText("");
						passwordEditText.setInputText("");
						messageTextView.setText(getString(R.string.passwords_do_not_match));
						messageTextView.setTextColor(Color.RED);
						messageTextView.invalidate();
					} else {
						// When there is no network, only a dialog is shown and no request is made.
						if (!ReusableUtil.isNetworkAvailable(getActivity())) {
							ReusableUtil.showMsgDialog(getActivity(),
									getString(R.string.network_error));
						} else {
							login_account_id = QAccountManager.getInstance(
									getActivity()).getLoginAccountId();
							old_password = editOldPassword.getInputText()
									.toString();
							new_password = passwordEditText.getInputText()
									.toString();
							ReusableUtil.Log(FRAGMENT_TAG, "AccountType.BralaRoUser");
							ReusableUtil.Log(FRAGMENT_TAG, "login_account_id = "+
									login_account_id); 
							// The request runs asynchronously, and its outcome is handled in
							// update(), not here.
							ServiceCaller.getInstance().change_password(
									activity, "", "", "", "",
									login_account_id, old_password,
									new_password);
						}
					}
				} else { // appear message
					editOldPassword.setInputText("");
					passwordConfirmEditText.setInputText("");
					passwordEditText.setInputText("");
					messageTextView.setText(getString(R.string.register_pwd));
					messageTextView.setTextColor(Color.RED);
					messageTextView.invalidate();

				}
			}
		});

		// Returning false leaves every key event unconsumed, so typing works as normal.
		passwordEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				return false;
			}

		});

		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Editing either new-password field turns the message white, which hides the red
				// error without clearing its text.
				messageTextView.setTextColor(Color.WHITE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordConfirmEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter, on key release, in the confirm field runs the same checks as the save
				// button; returning false still lets the key event through.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					saveButton.performClick();
				}
				return false;
			}

		});

		passwordConfirmEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				messageTextView.setTextColor(Color.WHITE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The fields are wiped on every resume, so coming back to this screen never shows earlier
		// input.
		editOldPassword.setInputText("");
		passwordEditText.setInputText("");
		passwordConfirmEditText.setInputText("");
		ReusableUtil.showkeyBoard(activity, editOldPassword.getEditText());
	}

	/** 返回上一層 **/
	protected void cancel_btn_click() {
		SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
	}

	@Override
	public void update(Object arg) {
		// The argument is cast to Intent without a check, and only ACTION_WEB_SERVICE_RESULT
		// broadcasts are acted on.
		Intent intent = (Intent) arg;
		if (intent.getAction()
				.equals("ACTION_WEB_SERVICE_RESULT")) {
			Map<String, Object> map = ServiceCaller.getResult(intent);
			ReusableUtil.Log(FRAGMENT_TAG, "map keys = "+map.keySet()); 
			// A success counts only when the method name is change_password; successful replies
			// for other methods are ignored.
			if (ServiceCaller.getInstance().isSuccess(map)) {
				if (ServiceCaller.getInstance().getMethodName(map)
						.equals("change_password")) {
					// The returned offline_key is stored as the secure token, along with the new
					// password taken from the field saved when the request was sent.
					PasswordManager pwdManager = PasswordManager.findPasswordManager(getActivity(), "");
					pwdManager.saveSecureToken((String)map.get("offline_key"));
					pwdManager.savePassword(new_password);
					
					// The next step depends on the host: an app-lock host gets an
					// ACTION_PASSWORD_VERIFY_SUCCESS broadcast, a QPlatformActivity moves to the
					// QPlatform page, and any other host is finished.
					if (activity instanceof ApplockFragmentActivity) {
						Intent it = new Intent();
						it.setAction("ACTION_PASSWORD_VERIFY_SUCCESS");
						BroadcastReceiveHandler.getInstance().notifyAll(it);
						ReusableUtil.hideKeyBoard(activity);
					} else if (activity instanceof QPlatformActivity) {
						SwitchPage.switchPage(activity,
								SwitchPage.Page.QPlatform);
					} else
						activity.finish();
				}
			} else {
				// Any failed result, whatever its method, shows the map's error_text entry in a
				// dialog.
				String errMsg = map.get(ServiceCaller.error_text).toString();
				ReusableUtil.Log(FRAGMENT_TAG, errMsg); 
				ReusableUtil.showMsgDialog(activity, errMsg);
			}
		}
	}

}
