/*
 * Shows a password prompt for the screen lock and reports success by broadcasting
 * "ACTION_PASSWORD_VERIFY_SUCCESS" through BroadcastReceiveHandler. initView builds the layout and
 * makes the Enter key act as the submit button. A submit checks the password locally when the
 * PasswordManager holds a secure token. Otherwise it sends a login_with_license request with the
 * account's mobile or email. Replies reach update through the broadcast registration made in
 * startAuthorizeFunction and removed in stopAuthorizeFunction: a successful login starts
 * get_profile, and a successful get_profile grants access.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.bralaro.control.verify.VerifyPasswordControl;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.QEditText;
import com.bralaro.webservcie.ServiceCallerNoDialog;
import com.elrevia.software.patterns.Observer;

import java.util.Map;

import utils.AuthFunctionView;
import utils.ControlListener;
import utils.LoginUtils;
import utils.QEvent;
import utils.ReusableUtil;

class PasswordAuthView extends AuthFunctionView implements Observer {
    private Context context;
    private View rootView;
    private Button submitButton;
    private QEditText passwordEditText;
    private VerifyPasswordControl passwordControl;
    /**
     * Password typed at the last remote submit, kept until the login_with_license reply arrives so
     * it can be passed to LoginUtils.LoginAfter; it is cleared once used.
     */
    private String pendingPassword;

    public PasswordAuthView(Context context) {
        super(context);
        this.context = context;
    }

    public PasswordAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PasswordAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Unregisters and hides the keyboard before broadcasting, so this view handles no further
     * service replies once access is granted.
     */
    private void onGrant() {
        stopAuthorizeFunction();
        Intent intent = new Intent("ACTION_PASSWORD_VERIFY_SUCCESS");
        BroadcastReceiveHandler.getInstance().notifyAll(intent);
    }

    @Override
    protected void initView(final Context context) {
        rootView = View.inflate(context, R.layout.verify_password, null);
        passwordControl = new VerifyPasswordControl(context);
        passwordEditText = (QEditText) rootView.findViewById(R.verify_password.password);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Routes Enter through the same click path as the button; acting only on ACTION_UP keeps
        // one key press, which sends both a down and an up event, from submitting twice, and
        // returning true consumes it.
        passwordEditText.getEditText().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // submitButton is assigned a few lines below; the listener reads the field
                    // when a key arrives, not when it is registered.
                    submitButton.performClick();
                    result = true;
                }
                return result;
            }
        });
        submitButton = (Button) rootView.findViewById(R.verify_password.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = passwordEditText.getInputText();
                PasswordManager pm = PasswordManager.findPasswordManager(context, "");
                // With a secure token the check is local and the result is known at once; without
                // one the check goes to the web service and the outcome arrives later in update.
                if (pm.hasSecureToken()) {
                    final boolean isVerifySuccess = passwordControl.checkPassword(password);
                    if (isVerifySuccess) {
                        onGrant();
                    } else {
                        // A wrong password shows the error on the field and empties it, so the
                        // next attempt starts from blank input.
                        passwordEditText.getEditText().setError(context.getString(R.string.passwords_do_not_match));
                        passwordEditText.getEditText().setText("");
                    }
                } else {
                    QAccountManager qm = QAccountManager.getInstance(context);
                    // The mobile number is preferred, and the email is used only when the mobile
                    // is an empty string.
                    String mobileOrEmail = qm.getMobile().isEmpty() ? qm.getEmail() : qm.getMobile();
                    ReusableUtil.Log("", "mobileOrEmail = " + mobileOrEmail);

                    // Stored before the request so that update can hand it to LoginAfter when the
                    // login reply comes back.
                    pendingPassword = password;

                    ServiceCallerNoDialog.getInstance().login_with_license(context, "", "",
                            "", mobileOrEmail, password, "", "", QConfig.CustomerSDKLicense);
                }
            }
        });
        passwordControl.setControlListener(new ControlListener() {
            public void onInit(QEvent Status, Object... obj) {
            }

            public void onProgress(QEvent Status, Object... obj) {

            }

            public void onFinish(QEvent Result, Object... obj) {

            }
        });
    }

    @Override
    public void startAuthorizeFunction() {
        // Registration is what lets update receive ACTION_WEB_SERVICE_RESULT broadcasts.
        BroadcastReceiveHandler.getInstance().register(this);
    }

    @Override
    public void stopAuthorizeFunction() {
        if (passwordEditText != null)
            passwordEditText.getEditText().clearFocus();
        ReusableUtil.hideKeyBoard(context, passwordEditText.getEditText());
        BroadcastReceiveHandler.getInstance().unregister(this);
    }


    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void update(Object object) {
        Intent intent = (Intent) object;
        if (intent.getAction().equals("ACTION_WEB_SERVICE_RESULT")) {
            final Map<String, Object> result = ServiceCallerNoDialog.getResult(intent);
            if (ServiceCallerNoDialog.getInstance().isSuccess(result)) {
                String method_name = ServiceCallerNoDialog.getInstance().getMethodName(result);

                if (method_name.equals("login_with_license")) {
                    String login_account_id = result.get("login_account_id").toString();
                    ReusableUtil.Log("", "login_account_id = " + login_account_id);
                    // Falls back to an empty string when no pending password exists, for example
                    // when a login reply arrives without a submit from this view.
                    String password = pendingPassword != null ? pendingPassword : "";
                    pendingPassword = null;
                    LoginUtils.LoginAfter(result, context, login_account_id, password);
                    ServiceCallerNoDialog.getInstance().get_profile(context, "", "",
                            "", "", login_account_id);
                } else if (method_name.equals("get_profile")) {
                    onGrant();

                }
            } else {
                // A failed reply from either method shows the service's error text as a toast;
                // pendingPassword is left as it is until the next submit overwrites it.
                String error_msg = result.get(ServiceCallerNoDialog.error_text).toString();
                ReusableUtil.ToastAlways(context, error_msg);
            }
        }
    }
}
