/*
 * Sends requests to SOAP web services on a background AsyncTask and delivers each reply as a
 * broadcast Intent, not as a return value. Each public request method fills a key/value map and
 * hands it, with an endpoint path and SOAP method name, to submit. submit starts a
 * CallServiceAsyncTask and keeps it as the last task for cancelTask. The task may show a wait
 * dialog, tries the call up to five times, flattens the reply into a HashMap and broadcasts it
 * with action ACTION_WEB_SERVICE_RESULT and extra RESULT. Receivers read it with getResult, tell
 * calls apart by the methodName entry and check it with isSuccess and getMsg.
 */
package com.bralaro.webservcie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import utils.ReusableUtil;

/**
 * The only instance state is the last task and the dialog flag, so subclasses differ by that flag
 * and by which shared instance they hand out.
 */
public class ServiceCallerBase {


    /**
     * Keys into every result map: status_code and error_text come from the server reply or are set
     * by exec on a local failure, while methodName is added by exec on both paths.
     */
    public static String status_code = "status_code";
    public static String error_text = "error_text";
    public static String methodName = "methodName";
    private static final String TAG = ServiceCallerBase.class.getSimpleName();
    /**
     * Computed once when the class loads, so later changes to the path returned by
     * ReusableUtil.GetWebServicePath are not picked up; it prefixes every endpoint URL and also
     * serves as the SOAP namespace and the start of each SOAPAction.
     */
    private static String NAMESPACE = ReusableUtil.GetWebServicePath() + "/";

    /**
     * Holds the last submitted task; cancelTask cancels it.
     */
    private AsyncTask<Void, Void, HashMap<String, Object>> service;

    private boolean isShowDialog = true;//show dialog is default.


    /**
     * Each request method has the same shape: build the URL and map, call submit, and on any
     * exception log it and return null, so callers must allow for a null task; the reply itself
     * arrives only through the broadcast.
     */
    public AsyncTask check_register_info(Context activity, String mobile) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PG/REGI/get_activecode_services.php";
            String METHOD_NAME = "check_register_info";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("mobile", mobile);

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }


    /**
     * execute runs tasks on the serial executor, so calls on one instance run one at a time
     * without blocking the caller. A failure read from a finished previous task is logged and
     * the new task starts anyway.
     */
    private AsyncTask submit(Context activity, String URL, String METHOD_NAME, Map<String, String> propertys) {
        // get on a finished task returns at once, so this does not block; if it throws, as it does
        // for a task that was cancelled, the error is logged and the new task replaces it all the
        // same.
        if (service != null && service.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                service.get();
                service = null;
            } catch (Exception ex) {
                ReusableUtil.Log(TAG, ex);
            }
        }
        // execute must be called from the main thread, as AsyncTask requires; onPreExecute, and so
        // the dialog, runs inside this call.
        service = new CallServiceAsyncTask(activity, URL, METHOD_NAME, propertys).execute(new Void[0]);
        return service;
    }


    /**
     * Sends action bind under the method name binding_unbinding with the email as the value; the
     * session, token and device fields go out as empty strings.
     */
    public AsyncTask binding_services(Context activity, String login_account_id, String email) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PC/BIND/binding_services.php";
            String METHOD_NAME = "binding_unbinding";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("session_id", "");
            propertys.put("totp", "");
            propertys.put("serial_num", "");
            propertys.put("finger_num", "");
            propertys.put("login_account_id", login_account_id);
            propertys.put("action", "bind");
            propertys.put("name", "email");
            propertys.put("value", email);
            propertys.put("token", "");

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }


    public AsyncTask check_active_code(Context activity, String mobile, String active_code) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PG/REGI/check_activecode_services.php";
            String METHOD_NAME = "check_active_code";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("mobile", mobile);
            propertys.put("active_code", active_code);

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }


    /**
     * The emailOrMobile argument is sent under the key email.
     */
    public AsyncTask activation(Context activity, String apply_id, String emailOrMobile, String password, String public_key, String private_key) {
        AsyncTask result = null;
        try {

            String URL = NAMESPACE + "PG/REGI/activation_services.php";
            String METHOD_NAME = "activation";
            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("apply_id", apply_id);
            propertys.put("email", emailOrMobile);
            propertys.put("password", password);

            propertys.put("public_key", public_key);
            propertys.put("private_key", private_key);

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }


    public AsyncTask change_password(Context activity, String session_id, String serial_num, String totp, String finger_num, String login_account_id, String old_password, String new_password) {
        AsyncTask result = null;
        try {

            String URL = NAMESPACE + "PC/PERF/change_password_services.php";
            String METHOD_NAME = "change_password";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("session_id", session_id);
            propertys.put("serial_num", serial_num);
            propertys.put("totp", totp);
            propertys.put("finger_num", finger_num);
            propertys.put("login_account_id", login_account_id);
            propertys.put("old_password", old_password);
            propertys.put("new_password", new_password);

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask email_registration(Context activity, String email, String nick_name, String password) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PG/REGN/registration_services.php";
            String METHOD_NAME = "registration";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("email", email);
            propertys.put("nick_name", nick_name);
            propertys.put("password", password);

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask send_verificationcode(Context activity, String mobile, String email) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PG/REGI/send_verificationcode_services.php";
            String METHOD_NAME = "send_verificationcode";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("mobile", mobile);
            propertys.put("email", email);

            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask download_keypair(Context activity, String session_id, String totp, String serial_num, String finger_num, String login_account_id) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PC/BIND/download_keypair_services.php";
            String METHOD_NAME = "download_keypair";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("session_id", session_id);
            propertys.put("totp", totp);
            propertys.put("serial_num", serial_num);
            propertys.put("finger_num", finger_num);
            propertys.put("login_account_id", login_account_id);

            result = submit(activity, URL, METHOD_NAME, propertys);


        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask logout(Context activity, String sessionid, String serial_num, String totp, String finger_num, String login_account_id) {

        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PG/LOGN/logout_services.php";
            String METHOD_NAME = "logout";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("serial_num", serial_num);
            propertys.put("totp", "123456");
            propertys.put("finger_num", "1");

            // A second put on the same key replaces the first, so totp and finger_num are sent as
            // passed in, not as the literals above.
            propertys.put("serial_num", serial_num);
            propertys.put("totp", totp);
            propertys.put("finger_num", finger_num);
            propertys.put("login_account_id", login_account_id);
            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask check_sdk_license(Context activity, String sdk_license) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "SD/SLMA/check_sdk_license_services.php";
            String METHOD_NAME = "check_sdk_license";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("sdk_license", sdk_license);
            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }


    private AsyncTask login(Context activity, String serial_num, String totp, String finger_num, String email, String password, String version, String device_token) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PG/LOGN/login_services.php";
            String METHOD_NAME = "login";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("serial_num", serial_num);
            propertys.put("totp", "123456");
            propertys.put("finger_num", "1");

            propertys.put("email", email);
            propertys.put("password", password);
            propertys.put("version", version);
            propertys.put("device_token", device_token);
            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    /**
     * The only request method that reads shared configuration, QConfig.CustomerSDKLicense, and it
     * also changes that field.
     */
    public AsyncTask login_with_license(Context activity, String serial_num, String totp, String finger_num, String email, String password, String version, String device_token, String sdk_license) {
        try {
            String URL = NAMESPACE + "SD/SLMA/login_with_license_services.php";
            String METHOD_NAME = "login_with_license";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("serial_num", serial_num);
            propertys.put("totp", "123456");
            propertys.put("finger_num", "1");

            propertys.put("email", email);
            propertys.put("password", password);
            propertys.put("version", version);
            propertys.put("device_token", device_token);
            // The sdk_license argument is sent only while QConfig.CustomerSDKLicense is non-empty,
            // otherwise the placeholder literal goes out; because the field is cleared right
            // after, a second call sends the placeholder unless the field is set again.
            if (QConfig.CustomerSDKLicense.isEmpty()) {
                propertys.put("sdk_license", "YOUR_SDK_LICENSE");
            } else {
                propertys.put("sdk_license", sdk_license);
            }
            QConfig.CustomerSDKLicense = "";

            // Unlike the other request methods this returns straight from the try and returns null
            // from the catch, with the same effect for callers.
            return submit(activity, URL, METHOD_NAME, propertys);

        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
            return null;
        }

    }

    /**
     * content is sent under the key message_content.
     */
    public AsyncTask get_encrypt_and_share_publickey(Context activity, String login_account_id, String content, String platform) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "ES/EADS/get_encrypt_and_share_publickey_services.php";
            String METHOD_NAME = "get_encrypt_and_share_publickey";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("login_account_id", login_account_id);
            propertys.put("message_content", content);
            propertys.put("platform", platform);
            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    /**
     * base64_content is sent under the key file_content; width, height and voice_time travel as
     * strings like every other value.
     */
    public AsyncTask upload_encrypt_and_share_file(Context activity, String login_account_id, String share_id, String file_type, String file_name, String base64_content, String encrypt_status, String width, String height, String voice_time) {

        AsyncTask result = null;
        try {

            String URL = NAMESPACE + "ES/EADS/upload_encrypt_and_share_file_services.php";
            String METHOD_NAME = "upload_encrypt_and_share_file";
            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("login_account_id", login_account_id);
            propertys.put("share_id", share_id);
            propertys.put("file_type", file_type);
            propertys.put("file_name", file_name);
            propertys.put("file_content", base64_content);
            propertys.put("encrypt_status", encrypt_status);
            propertys.put("width", width);
            propertys.put("height", height);
            propertys.put("voice_time", voice_time);
            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask get_profile(Context activity, String session_id, String totp, String serial_num, String finger_num, String login_account_id) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PC/PERF/get_profile_services.php";
            String METHOD_NAME = "get_profile";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("session_id", session_id);
            propertys.put("totp", totp);
            propertys.put("serial_num", serial_num);
            propertys.put("finger_num", finger_num);
            propertys.put("login_account_id", login_account_id);
            result = submit(activity, URL, METHOD_NAME, propertys);
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    public AsyncTask check_device_status(Context activity, String session_id, String serial_num, String totp, String finger_num, String login_account_id) {
        AsyncTask result = null;
        try {
            String URL = NAMESPACE + "PC/PERF/check_device_status_services.php";
            String METHOD_NAME = "check_device_status";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("session_id", session_id);
            propertys.put("serial_num", serial_num);
            propertys.put("totp", totp);
            propertys.put("finger_num", finger_num);
            propertys.put("login_account_id", login_account_id);

            result = submit(activity, URL, METHOD_NAME, propertys);


        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }


    public AsyncTask binding_device(Context activity, String session_id, String serial_num, String totp, String finger_num, String login_account_id, String input_pwd, String public_key, String private_key) {
        AsyncTask result = null;
        try {

            String URL = NAMESPACE + "PC/PERF/binding_device_services.php";
            String METHOD_NAME = "binding_device";

            Map<String, String> propertys = new HashMap<String, String>();
            propertys.put("session_id", session_id);
            propertys.put("serial_num", serial_num);
            propertys.put("totp", totp);
            propertys.put("finger_num", finger_num);
            propertys.put("login_account_id", login_account_id);
            propertys.put("input_pwd", input_pwd);

            propertys.put("public_key", public_key);
            propertys.put("private_key", private_key);

            result = submit(activity, URL, METHOD_NAME, propertys);


        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return result;
    }

    /**
     * Returns the SIM country code from TelephonyManager, which can be an empty string when no SIM
     * is present.
     */
    public static String getCountryCode(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        return countryCode;
    }


    /**
     * Reads the HashMap that onPostExecute put under the extra RESULT; the cast is unchecked, so
     * the intent must come from that broadcast.
     */
    public static Map<String, Object> getResult(Intent intent) {
        return (Map<String, Object>) intent.getSerializableExtra("RESULT");
    }

    /**
     * Success means status_code equals the string "0"; a local failure sets "2", so it always
     * reads as a failure here. The result must contain status_code.
     */
    public boolean isSuccess(Map<String, Object> result) {
        return result.get(status_code).equals("0");
    }

    /**
     * error_text is set by exec on a local failure; on a server reply it is present only if the
     * service sends it, and toString needs it to be there.
     */
    public String getMsg(Map<String, Object> result) {
        return result.get(error_text).toString();
    }

    /**
     * methodName is set by exec on every path, so this is the field receivers use to match a
     * broadcast to the call that caused it.
     */
    public String getMethodName(Map<String, Object> result) {
        return result.get(methodName).toString();
    }

    /**
     * Only the last submitted task is cancelled; earlier tasks are left alone. cancel(true)
     * interrupts the worker thread, and a cancelled task runs onCancelled instead of
     * onPostExecute, so no result broadcast is sent.
     */
    public void cancelTask() {
        ReusableUtil.Log(TAG, "Cancel");
        if (service != null) {
            ReusableUtil.Log(TAG, "service.cancel(true);");
            service.cancel(true);
        }
    }

    public boolean isShowDialog() {
        return isShowDialog;
    }


    /**
     * Read by onPreExecute, which runs during execute in submit, so a change affects only tasks
     * submitted afterwards.
     */
    public void setShowDialog(boolean isShowDialog) {
        this.isShowDialog = isShowDialog;
    }


    /**
     * Each task carries its own endpoint, method name and property map, and owns the dialog it
     * shows, which is dismissed on completion or cancellation.
     */
    private class CallServiceAsyncTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private ProgressDialog dialog;

        private Context context;
        private String URL;
        private String METHOD_NAME;
        private Map<String, String> propertys;
        /**
         * Status code written by exec when the call fails locally; doInBackground also treats a
         * server reply carrying this code as a failure and tries again.
         */
        String excptionError = "2";

        public CallServiceAsyncTask(Context context, String URL, String METHOD_NAME, Map<String, String> propertys) {
            ReusableUtil.Log(TAG, "METHOD_NAME = " + METHOD_NAME);
            this.context = context;
            this.URL = URL;
            this.METHOD_NAME = METHOD_NAME;
            this.propertys = propertys;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            ReusableUtil.Log(TAG, "onCancelled");
            dismissDialog();
        }

        /**
         * Errors from dismiss are logged rather than thrown, so the callbacks that call this still
         * finish.
         */
        private void dismissDialog() {
            try {
                if (dialog != null && dialog.isShowing()) {
                    ReusableUtil.Log(TAG, "dialog.dismiss();");
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                ReusableUtil.Log(TAG, ex);
            }
        }

        @Override
        protected void onCancelled(HashMap<String, Object> result) {
            // On newer platforms the base onCancelled(result) calls onCancelled(), so
            // dismissDialog can run twice; the isShowing check makes the second call do nothing.
            super.onCancelled(result);
            ReusableUtil.Log(TAG, "onCancelled");
            dismissDialog();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ReusableUtil.Log(TAG, "onPreExecute");
            // The dialog is only created when the flag is on; otherwise dialog stays null and
            // dismissDialog skips it.
            if (isShowDialog())
                dialog = ReusableUtil.showSyncDialog(context, context.getString(R.string.please_wait));
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            super.onPostExecute(result);
            ReusableUtil.Log(TAG, "onPostExecute");
            dismissDialog();
            // A Handler built in this main-thread callback delivers the broadcast after
            // onPostExecute returns, with the dialog already dismissed.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Every call shares this action, so receivers rely on the methodName entry in
                    // the result to tell replies apart.
                    Intent intent = new Intent("ACTION_WEB_SERVICE_RESULT");
                    intent.putExtra("RESULT", result);
                    BroadcastReceiveHandler.getInstance().notifyAll(intent);
                }
            });

        }

        /**
         * Makes one attempt and never throws: any exception, including no network, becomes a map
         * with methodName, status_code "2" and the exception message as error_text.
         */
        private HashMap<String, Object> exec() {
            HashMap<String, Object> bundle = new HashMap<String, Object>();
            try {

                // With no network each of the five attempts fails here at once, so the broadcast
                // carries status_code "2" and the network_error string as error_text.
                if (!ReusableUtil.isNetworkAvailable(context)) {
                    throw new Exception(context.getString(R.string.network_error));
                }

                // Only the keys are logged; values may hold passwords and private keys.
                ReusableUtil.Log(TAG, METHOD_NAME + " propertys = " + propertys.keySet());
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);


                // Both arrays are rebuilt on each pass; they line up because a HashMap yields keys
                // and values in the same order, which is also the order the properties are sent
                // in, not the order they were put.
                for (int i = 0; i < propertys.size(); i++) {
                    String key = (String) propertys.keySet().toArray()[i];
                    String value = (String) propertys.values().toArray()[i];
                    request.addProperty(key, value);
                }


                // SOAP 1.1 envelope with the request as its body.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;

                // Timeout in milliseconds for this transport, 10000 being ten seconds.
                HttpTransportSE ht = new HttpTransportSE(URL, 10000);

                // The SOAPAction is NAMESPACE followed by the method name.
                ht.call(NAMESPACE + METHOD_NAME, envelope);

                // The reply body is expected to be a SoapObject; a failed cast is caught below
                // like any other failure.
                SoapObject soapObject = (SoapObject) envelope.bodyIn;

                // Put before the reply fields, so a reply property with the same name would
                // replace it.
                bundle.put(methodName, METHOD_NAME);

                // Each top-level property of the reply is copied under its own name with the value
                // ksoap2 parsed, not converted to String; a repeated name keeps its last value.
                for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                    PropertyInfo p = new PropertyInfo();
                    soapObject.getPropertyInfo(i, p);
                    bundle.put(p.getName(), p.getValue());
                }

            } catch (Exception ex) {
                // The empty-string prefix keeps the log call working when the message is null.
                ReusableUtil.Log(TAG, "" + ex.getMessage());
                bundle.put(methodName, METHOD_NAME);
                bundle.put(status_code, excptionError);
                bundle.put(error_text, ex.getMessage());
            }
            return bundle;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            HashMap<String, Object> result = null;
            // Retry up to 5 times while the call ends in an exception.
            for (int i = 0; i < 5; i++) {
                result = exec();
                // Returns the first result whose status_code is not "2"; after five such results
                // the last one is returned. Tries follow each other with no delay, so five
                // timed-out calls hold the task for roughly five times the transport timeout. The
                // reply must hold status_code, since its value is compared here.
                if (!result.get(status_code).equals(excptionError)) {
                    return result;
                }
            }

            return result;
        }
    }

}
