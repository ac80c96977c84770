/*
 * A password-entry fragment that grants access once the typed password is accepted, and announces
 * success by broadcasting ACTION_PASSWORD_VERIFY_SUCCESS. Submitting, by button or Enter, takes
 * one of three paths. When QConfig.hasSecretEngine is set, SecretEngine.init gets the password and
 * a stored file's bytes. Otherwise, if the PasswordManager holds a secure token,
 * VerifyPasswordControl checks the password locally. Failing both, the app logs in through the web
 * service. That remote path finishes later in update, which only receives results while the
 * fragment is registered between startAuthorizeFunction and stopAuthorizeFunction.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bralaro.control.verify.VerifyPasswordControl;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import utils.AuthFragment;
import utils.ControlListener;
import utils.LoginUtils;
import utils.QEvent;
import utils.ReusableUtil;
import utils.SecretEngine;

public class VerifyPassword extends AuthFragment implements Observer{

	private QEditText passwordEditText;
	private View rootView;
	private VerifyPasswordControl passwordControl;
	private Button submitButton;
	private Activity activity;

	public static final String FRAGMENT_TAG = VerifyPassword.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The control is built here, before onCreateView attaches its listener to it.
		passwordControl = new VerifyPasswordControl(activity);
	}

	/**
	 * The intent goes to every observer registered with BroadcastReceiveHandler.
	 */
	private void onGrant()
	{
		Intent intent = new Intent("ACTION_PASSWORD_VERIFY_SUCCESS");
		BroadcastReceiveHandler.getInstance().notifyAll(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.verify_password, container,
				false);

		this.passwordEditText = (QEditText) rootView
				.findViewById(R.verify_password.password);
		this.passwordEditText
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		this.passwordEditText.getEditText().setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View arg0, int keyCode, KeyEvent keyEvent) {
						// Only the key-up of Enter submits, so one press clicks once even though
						// key-down also reaches this listener. Returning false for other keys lets
						// the field handle them normally.
						if ((keyCode == KeyEvent.KEYCODE_ENTER)
								&& keyEvent.getAction() == KeyEvent.ACTION_UP) {
							// submitButton is assigned further down in this method, but keys can
							// only arrive after the method returns, so it is set by then.
							submitButton.performClick();
							return true;
						} else {
							return false;
						}
					}
				});

		this.submitButton = (Button) rootView
				.findViewById(R.verify_password.submit);
		this.submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = passwordEditText.getInputText();
				if (QConfig.hasSecretEngine){
					try{
						// If the file read or SecretEngine.init throws, the catch below treats it
						// as a wrong password. stopAuthorizeFunction and onGrant run only when
						// init returns normally.
						SecretEngine.init(password, DecryptPasswordSecretItem());
						stopAuthorizeFunction();
						onGrant();
					}catch (Exception e) {
						
						passwordEditText.getEditText().setError(getString(R.string.passwords_do_not_match));
						// The field is cleared so the next attempt starts empty while the error
						// stays shown.
						passwordEditText.getEditText().setText("");
						ReusableUtil.Log("SecretEngine", "Exception Try DecryptPasswordSecretItem Exception" + e);
						e.printStackTrace();
					}
				}else{

					PasswordManager passwordManager = PasswordManager
							.findPasswordManager(getActivity(), "");
					
					// With a secure token the check is local and synchronous. Without one the
					// password must be verified by the server.
					if (passwordManager.hasSecureToken()) {
						boolean isVerifySuccess = passwordControl
								.checkPassword(password);
						if (isVerifySuccess) {
							
							stopAuthorizeFunction();
							onGrant();
						} else {
							passwordEditText.getEditText().setError(getString(R.string.passwords_do_not_match));
							passwordEditText.getEditText().setText("");
						}
					} else
					{
					
						
						QAccountManager qAccountManager = QAccountManager.getInstance(getActivity());
						
						String mobileOrEmail;
						// The mobile number is preferred. The email is used only when the mobile
						// is an empty string, e.g. mobile "" and email set gives the email.
						if (qAccountManager.getMobile().isEmpty())
							mobileOrEmail = qAccountManager.getEmail();
						else{
							mobileOrEmail = qAccountManager.getMobile();
						}
						ReusableUtil.Log("","mobileOrEmail = " + mobileOrEmail);
						SharedPreferences settings = getActivity().getSharedPreferences(
								"Settings", 0);
						// commit writes synchronously, so the password is stored before the
						// request goes out. update reads it back and removes it.
						settings.edit().putString(QConfig.keyInputPassword, password).commit();
						
						// Nothing is granted here. The outcome arrives later as an
						// ACTION_WEB_SERVICE_RESULT broadcast handled in update.
						ServiceCaller.getInstance().login_with_license(getActivity(), "", "", "", mobileOrEmail, password , "", "", QConfig.CustomerSDKLicense);
					}
				}
				
			}
		});
		
		passwordControl.setControlListener(new ControlListener() {

			@Override
			public void onProgress(QEvent Status, Object... objects) {

			}

			@Override
			public void onInit(QEvent Result, Object... objects) {

			}

			@Override
			public void onFinish(QEvent Result, Object... objects) {

			}
		});
		
		return rootView;
	}

	/**
	 * Returns the file's raw bytes in an array sized from File.length. A missing file gives length
	 * 0, and opening it then throws.
	 */
	private byte[] DecryptPasswordSecretItem() {
		// read the encrypted secret item file
		File f = new File(getActivity().getFilesDir() + "/EncFile.enc");
		int size = (int) f.length();
		byte[] encryptedObject = new byte[size];
		try {
			FileInputStream out = new FileInputStream(f);
			int offset = 0, count;
			// read may return fewer bytes than asked, so the loop keeps reading until the array is
			// full or read returns -1 at end of file.
			while(offset < encryptedObject.length && (count = out.read(encryptedObject, offset, encryptedObject.length - offset)) > 0)
				offset += count;
			out.close();
		} catch (Exception e) {
			ReusableUtil.ToastAlways(getActivity(), "EncryptItemFile Not Found");
			e.printStackTrace();
			// Any read failure shows a toast and is rethrown unchecked, which lands in the click
			// handler's catch.
			throw new IllegalStateException(e);
		}

		return encryptedObject;
	}

	private static Object decryptClass(String keyString, byte[] encryptedObject)
			throws Exception {

		// Create our secret key
		String password = keyString;
		PBEKeySpec pbeKeySpec;
		SecretKeyFactory keyFac;
		int count = 1024;
		int keysize = 128;

		// Salt
		byte[] salt = password.getBytes();

		pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, count,
				keysize);
		keyFac = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

		// Create decryptor
		Cipher pbeCipher;
		pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec sk = new SecretKeySpec(pbeKey.getEncoded(), "AES");
		ReusableUtil.Log("SecretEngine" , "decryptClass SecretKeySpec = " + sk.getAlgorithm().toString());
		ReusableUtil.Log("SecretEngine" , "decryptClass SecretKeySpec = " + sk.getFormat());
		
		byte iv[] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		IvParameterSpec ips = new IvParameterSpec(iv);

		pbeCipher.init(Cipher.DECRYPT_MODE, sk, ips);

		ByteArrayInputStream byteArrayIS = new ByteArrayInputStream (encryptedObject);
		ObjectInputStream objectIs = new ObjectInputStream(byteArrayIS);
		SealedObject sealedObject = (SealedObject) objectIs.readObject();
		Object unsealedObject = sealedObject.getObject(pbeCipher);
		
		return unsealedObject;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping here unregisters the fragment so update is not called after its views are gone.
		stopAuthorizeFunction();
	}

	@Override
	public void startAuthorizeFunction() {
		// Registration is what lets update receive web-service results, so this must run before a
		// remote login is submitted.
		BroadcastReceiveHandler.getInstance().register(this);
	}

	@Override
	public void stopAuthorizeFunction() {
		// The field may not exist yet if stop is called before onCreateView.
		if(this.passwordEditText!=null)
			this.passwordEditText.getEditText().clearFocus();
		
		ReusableUtil.hideKeyBoard(activity);
	
		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	@Override
	public void resetAuthorizeFunction() {
		
	}
	
	@Override
	public void update(Object protocol) {
		
	   Intent intent = (Intent) protocol;
		
	    // Broadcasts with any other action are ignored.
	    if (intent.getAction().equals("ACTION_WEB_SERVICE_RESULT"))
		{
			Map<String, Object> values = ServiceCaller.getResult(intent);
			String methodName = ServiceCaller.getInstance().getMethodName(values);
			
			if(ServiceCaller.getInstance().isSuccess(values)){
				
				// A successful login does not grant by itself. It finishes the login and requests
				// the profile, and only a successful get_profile reaches onGrant.
				if (methodName.equals("login_with_license")) {
					SharedPreferences settings = getActivity().getSharedPreferences(
							"Settings", 0);
					String login_account_id = values.get("login_account_id").toString();
					ReusableUtil.Log("","login_account_id = " + login_account_id);
					// The password stored at submit time is read back and removed at once, then
					// handed to LoginUtils.LoginAfter with the new account id.
					String input_password = settings.getString(QConfig.keyInputPassword, "");
					settings.edit().remove(QConfig.keyInputPassword).commit();
					LoginUtils.LoginAfter(values, getActivity() , login_account_id, input_password);
					ServiceCaller.getInstance().get_profile(activity, "", "", "", "", login_account_id);
				}
				else if(methodName.equals("get_profile"))
				{
					onGrant();
				}
			}else{
				// A failed login also removes the stored password. For a failure of any method,
				// the service's error_text is shown as a toast.
				if (methodName.equals("login_with_license"))
					getActivity().getSharedPreferences("Settings", 0).edit()
							.remove(QConfig.keyInputPassword).commit();
				String error = values.get(ServiceCaller.error_text).toString();
				ReusableUtil.ToastAlways(getActivity(), error);
			}
		}
	}

}
