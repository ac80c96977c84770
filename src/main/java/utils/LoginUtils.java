/*
 * Applies the results of account webservice calls to local managers. LoginAfter takes a login
 * response map, rebuilds the account's stored serial number list from its device_list, saves the
 * password locally and, for an account that is not yet a BralaRoUser, fills QAccountManager and
 * QKeyManager from the map. getProfileAfter flattens the profile entries into that map, updates
 * mobile, email and nickname, then broadcasts ACTION_LOGIN_SUCCESS. binding_deviceAfter records
 * this device's serial and default key. LocalLogin switches to a local account when an attached,
 * permitted device has a serial that does not verify.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.register.TmpRegisterInfo;
import com.elrevia.hardware.USBManager;

import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class LoginUtils {
    private static final String TAG = LoginUtils.class.getSimpleName();

    /**
     * A null password throws at the isEmpty check, and a device_list that is not a Vector of
     * String throws ClassCastException.
     */
    public static void LoginAfter(Map<String, Object> map, Context context,
                                  String login_account_id, String password) {

        ReusableUtil.Log(TAG, "map keys = " + map.keySet());
        ReusableUtil.Log(TAG, "login_account_id = " + login_account_id);
        // The password itself is never logged; only a fixed mask is written.
        ReusableUtil.Log(TAG, "password = ****");
        QKeyManager qmKey = QKeyManager.getInstance(context);
        QAccountManager qmLoginAccount = QAccountManager.getInstance(context);
        LocalLoginManager localLoginManager = LocalLoginManager
                .getInstance(context);

        // get device_list from response
        SNManager snManager = SNManager.findSNManager(context,
                login_account_id);
        // The shared list is cleared first and then refilled from the response, so it holds only
        // this response's serial numbers.
        TmpRegisterInfo.clearDeviceList();
        TmpRegisterInfo.setDeviceList((Vector<String>) map.get("device_list"));
        ReusableUtil.Log(TAG, "device_list = "
                + TmpRegisterInfo.getDeviceList());

        // The account's stored serial numbers are dropped and rebuilt from the response, so a
        // serial missing from the response is removed locally.
        snManager.cleanAll();
        for (String SN : TmpRegisterInfo.getDeviceList())
            snManager.addSN(SN);

        // get password from (changed password) or (entered password)
        if (!password.isEmpty()) {
            // An empty password leaves the previous local password in place here, but savePassword
            // at the end is still called with it.
            localLoginManager.setPassowrd(login_account_id, password);
        }

        // set device_list
        localLoginManager.setLocalDevice(login_account_id,
                TmpRegisterInfo.getDeviceList());

        // get data from map
        String status_code = (String) map.get("status_code");
        String error_text = (String) map.get("error_text");
        String session_id = (String) map.get("session_id");
        // This is read back from snManager after the rebuild above, so it matches the response's
        // device_list.
        List<String> device_list = snManager.getDeviceSNList();

        String user_name = (String) map.get("user_name");
        String openfire_address = (String) map.get("openfire_address");
        String XMPP_address = (String) map.get("XMPP_address");
        String XMPP_password = (String) map.get("XMPP_password");
        String email = (String) map.get("email");

        String mobile = (String) map.get("mobile");
        String facebook = (String) map.get("facebook");
        String account_type = (String) map.get("account_type");
        String offline_key = (String) map.get("offline_key");

        ReusableUtil.Log(TAG, "status_code = " + status_code);
        ReusableUtil.Log(TAG, "login_account_id = " + login_account_id);
        ReusableUtil.Log(TAG, "error_text = " + error_text);
        ReusableUtil.Log(TAG, "session_id = " + session_id);
        ReusableUtil.Log(TAG, "device_list = " + device_list);
        ReusableUtil.Log(TAG, "user_name = " + user_name);
        ReusableUtil.Log(TAG, "openfire_address = " + openfire_address);
        ReusableUtil.Log(TAG, "XMPP_address = " + XMPP_address);
        // Like the account password, the XMPP password is logged only as a mask.
        ReusableUtil.Log(TAG, "XMPP_password = ****");
        ReusableUtil.Log(TAG, "email = " + email);
        ReusableUtil.Log(TAG, "mobile = " + mobile);
        ReusableUtil.Log(TAG, "facebook = " + facebook);
        ReusableUtil.Log(TAG, "account_type = " + account_type);

        // set QAccount
        if (!qmLoginAccount.isBralaRoUser()) {
            // Only an account that is not yet a BralaRoUser is filled from the response and
            // switched to that type; for an account that already is, the session, XMPP and key
            // values in this response are not stored.
            qmLoginAccount.setLoginAccountId(login_account_id);
            qmLoginAccount
                    .setAccountType(QAccountManager.AccountType.BralaRoUser);
            qmLoginAccount.setMobile(mobile);
            qmLoginAccount.setEmail(email);
            qmLoginAccount.setSessionId(session_id);
            qmLoginAccount.setUserName(user_name);
            qmLoginAccount.setOpenfireAddress(openfire_address);
            qmLoginAccount.setXmppAddress(XMPP_address);
            qmLoginAccount.setXmppPassword(XMPP_password);
            qmLoginAccount.setFacebook(facebook);
            // Key material is taken straight from the whole response map.
            qmKey.saveKeyFromWebservice(map);

        }

        // This runs on every call, whatever the account type, and stores the password and
        // offline_key under this account id.
        PasswordManager passwordManager = PasswordManager.findPasswordManager(context, login_account_id);
        passwordManager.savePassword(password);
        passwordManager.saveSecureToken(offline_key);
    }

    /**
     * The account id comes from QAccountManager, so the profile is applied to whichever account is
     * logged in at the time of the call.
     */
    public static void getProfileAfter(Context context, Map<String, Object> map) {
        // get instances
        QAccountManager qmLoginAccount = QAccountManager.getInstance(context);
        LocalLoginManager localLoginManager = LocalLoginManager.getInstance(context);
        String login_account_id = qmLoginAccount.getLoginAccountId();

        // get response data and set into map
        SoapObject profile = (SoapObject) map.get("profile");
        // profile must be a SoapObject whose properties are each SoapObjects with key and value
        // fields; a missing profile throws here.
        int count = profile.getPropertyCount();

        for (int i = 0; i < count; i++) {
            SoapObject o = (SoapObject) profile.getProperty(i);
            PropertyInfo p = new PropertyInfo();
            o.getPropertyInfo(0, p);
            String key = o.getProperty("key").toString();
            // Each entry is written into map, and a null value becomes an empty string, so an
            // entry with key mobile and a null value stores mobile as "". A key equal to an
            // existing one, such as profile, overwrites it.
            map.put(key,
                    o.getProperty("value") == null ? "" : o.getProperty(
                            "value").toString());
        }

        // update the local login record
        if (map.get("mobile") != null)
            localLoginManager.setMobile(login_account_id,
                    "" + map.get("mobile"));

        // Because flattened values are never null, these checks only skip keys that are absent
        // from both the response and the profile.
        if (map.get("email") != null)
            localLoginManager.setEmail(login_account_id,
                    "" + map.get("email"));

        // update the current account with the profile values
        if (qmLoginAccount.getLoginAccountId().equals(login_account_id)) {
            // The account values are applied only while the current account id still equals the
            // one read at the start of this method.
            if (map.get("nick_name") != null)
                qmLoginAccount.setNickName("" + map.get("nick_name"));
            if (map.get("mobile") != null)
                qmLoginAccount.setMobile("" + map.get("mobile"));
            if (map.get("email") != null)
                qmLoginAccount.setEmail("" + map.get("email"));
        }

        // Login success is broadcast only here, after the profile has been applied, and not in
        // LoginAfter.
        BroadcastReceiveHandler.getInstance().notifyAll(
                new Intent("ACTION_LOGIN_SUCCESS"));
    }

    /**
     * map is never read; the serial and keys come from the managers.
     */
    public static void binding_deviceAfter(Context context,
                                           Map<String, Object> map, String login_account_id) {

        QDeviceManager qDeviceManager = QDeviceManager.getInstance(context);

        final SNManager snManager = SNManager.findSNManager(context,
                login_account_id);

        String sn = qDeviceManager.getSerialNumber();
        // This device's serial is appended without clearing the list, unlike the rebuild in
        // LoginAfter.
        snManager.addSN(sn);

        // The default device key becomes the public and private key pair that QKeyManager
        // currently holds.
        KeyPair keyPair = new KeyPair(QKeyManager.getInstance(context)
                .getPublicKey(), QKeyManager.getInstance(context)
                .getPrivateKey());
        QDeviceManager.getInstance(context).updateDefaultKey(keyPair);

    }

    /**
     * The method acts only when no account is logged in and a USB device is attached. Without USB
     * permission, it only requests permission, and only when context is an Activity.
     */
    public static void LocalLogin(Context context) {
        String deviceSN = QDeviceManager.getInstance(context).getSerialNumber();
        // The serial list stored under the empty account id is the one checked and extended here.
        final SNManager snManager = SNManager.findSNManager(context, "");

        // auto LocalLogin() when find QPI
        if (!QAccountManager.getInstance(context).isHasLoginAccount()
                && QDeviceManager.getInstance(context) != null
                && USBManager.isDeviceAttached(context)) {
            if (!USBManager.hasPermission(context)) {
                if (context instanceof Activity) {
                    ReusableUtil.RequestPermission((Activity) context);
                }
            } else if (!snManager.verify(deviceSN)) {
                // A serial that fails verification switches the account type to LocalUser and is
                // then added to the empty-id list.
                QAccountManager.getInstance(context).setAccountType(
                        QAccountManager.AccountType.LocalUser);
                SNManager.findSNManager(context, "").addSN(deviceSN);
            }

        }


    }


}
