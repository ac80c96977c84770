/*
 * Login fragment built on LoginSelector that supplies its result callbacks. When login is granted,
 * it starts QPlatformActivity with isLogin set to true and finishes the host activity. A timeout
 * just finishes the host. A network error shows a one-button dialog, and onDestroyView closes that
 * dialog if it is still open.
 */
package com.bralaro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bralaro.qplatform.R;
import com.bralaro.ui.login.LoginSelector;

import utils.ReusableUtil;

public class MainLogin extends LoginSelector{

    /**
     * Captured in onCreate and used as the context for the error dialog.
     */
    Activity activity;

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    private AlertDialog errordialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

}

@Override
protected void onAuthGrant(String login_account_id) {

    Intent intent = new Intent();
    intent.setClass(getActivity(), QPlatformActivity.class);
    intent.putExtra("isLogin", true);
    getActivity().startActivity(intent);
    getActivity().finish();

}

@Override
protected void onAuthTimeOut() {
    getActivity().finish();
}

@Override
protected void onNetWorkErrorDialog(String ErrorMsg ) {

    // Each error replaces this field, so only the most recent dialog is tracked for closing in
    // onDestroyView.
    errordialog =
            ReusableUtil.createMsgDialog1Button(activity,
                    ErrorMsg ,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            errordialog.dismiss();
                        }
                    });

    errordialog.show();

}

@Override
public void onDestroyView() {
    // Closes a dialog that is still showing before the view goes away, so it does not outlive the
    // fragment's view.
    if (errordialog != null && errordialog.isShowing()) {
        errordialog.dismiss();
    }
    super.onDestroyView();
}

}
