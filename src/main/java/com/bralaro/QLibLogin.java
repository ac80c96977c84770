/*
 * Login selection fragment that builds its list of authentication options from the device type and
 * model stored by setDeviceType, so that method needs to be called before CreateItems runs. Login
 * outcomes are turned into broadcasts for the host activity. onAuthGrant sends
 * ACTION_LOGIN_SUCCESS with the account id. The network error dialog sends ACTION_LOGIN_FAIL
 * whenever it is dismissed, including when onDestroyView closes it.
 */
package com.bralaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAuthItem;
import com.bralaro.ui.component.BralaRoAuthItem.AuthType;
import com.bralaro.ui.login.LoginSelector;

import java.util.ArrayList;

import utils.ReusableUtil;

class QLibLogin extends LoginSelector {
    private BiometricsDeviceType deviceType;
    private DeviceModel deviceModel;
    private boolean _isSDKLoginAnyDevice;
    private AlertDialog errordialog = null;
    /**
     * Captured in onCreate and used for the error dialog and the isS5 check.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    protected void onAuthGrant(String login_account_id) {
        Intent intent = new Intent();
        intent.setAction("ACTION_LOGIN_SUCCESS");
        // The extra key matches the one QLibLoginActivity reads when it handles
        // ACTION_LOGIN_SUCCESS.
        intent.putExtra("QLibExtraLoginAccountId", login_account_id);
        BroadcastReceiveHandler.getInstance().notifyAll(intent);
    }

    /*
    * 設定登入方式
    * */
    public void setDeviceType(boolean isSDKLoginAnyDevice, BiometricsDeviceType deviceType, DeviceModel deviceModel) {
        // When isSDKLoginAnyDevice is true, every filter in CreateItems passes regardless of type
        // or model.
        this._isSDKLoginAnyDevice = isSDKLoginAnyDevice;
        this.deviceType = deviceType;
        this.deviceModel = deviceModel;
    }

    /*
   * 網路錯誤彈窗
   * */
    @Override
    protected void onNetWorkErrorDialog(String ErrorMsg) {
        errordialog = ReusableUtil.createMsgDialog1Button(activity, ErrorMsg, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog triggers the dismiss listener set below.
                errordialog.dismiss();
            }
        });
        // dialog dismiss；
        errordialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The listener runs on any dismissal, not only the button, so closing the dialog
                // always ends the login as a failure.
                Intent intent = new Intent();
                intent.setAction("ACTION_LOGIN_FAIL");
                BroadcastReceiveHandler.getInstance().notifyAll(intent);
            }
        });
        errordialog.show();
    }

    @Override
    protected void CreateItems() {
        // Options are collected here in display order. MobilePasswordLogin is not added to this
        // list; it is kept as the default item and inserted during the loop.
        ArrayList<BralaRoAuthItem.AuthType> temp_list = new ArrayList<BralaRoAuthItem.AuthType>();
        AuthType deafault_select_item = null;

        // A null deviceType applies no filter, so this group and every later one is included.
        if (_isSDKLoginAnyDevice || deviceType == null || deviceType == BiometricsDeviceType.Passcode) {
            deafault_select_item = AuthType.MobilePasswordLogin;
            temp_list.add(AuthType.EmailPasswordLogin);
        }

        if (_isSDKLoginAnyDevice || deviceType == null || deviceType == BiometricsDeviceType.Fingerprint) {
            // Samsung models get the Samsung fingerprint option, and only on S5, instead of the
            // BralaRo reader.
            if (_isSDKLoginAnyDevice || deviceModel != DeviceModel.Samsung) {
                temp_list.add(AuthType.BralaRoFingerprintLogin);
            }

            // The Samsung option needs both a Samsung model, or any-device mode, and an S5 check
            // that passes.
            if ((_isSDKLoginAnyDevice || deviceModel == DeviceModel.Samsung) && ReusableUtil.isS5(activity)) {
                temp_list.add(AuthType.SamsungFingerprintLogin);
            }
        }

        if (_isSDKLoginAnyDevice || deviceType == null || deviceType == BiometricsDeviceType.Face) {
            temp_list.add(AuthType.FacialLogin);
        }

        if (_isSDKLoginAnyDevice || deviceType == null || deviceType == BiometricsDeviceType.Voice) {
            temp_list.add(AuthType.VoiceLogin);
        }

        // The default item goes in before the middle index. For example, [Email, BralaRo, Facial,
        // Voice] becomes Email, BralaRo, Mobile, Facial, Voice. With Email alone, size/2 is 0, so
        // Mobile comes first.
        for (int i = 0; i < temp_list.size(); i++) {
            // The default is only ever set together with Email, so the list is never empty at this
            // point and the default is added exactly once.
            if (deafault_select_item != null && i == temp_list.size() / 2) {
                addItem(deafault_select_item);
            }

            addItem(temp_list.get(i));
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissing here also fires the dismiss listener, which broadcasts ACTION_LOGIN_FAIL.
        if (errordialog != null && errordialog.isShowing()) {
            errordialog.dismiss();
        }

        super.onDestroyView();
    }
}
