/*
 * Verification fragment built on VerifyAuthorize. When verification is granted, it opens
 * QPlatformActivity with isLogin set to true and finishes the host activity; a timeout only
 * finishes the host. Both callbacks do nothing if the fragment is detached.
 */
package com.bralaro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.bralaro.ui.verify.VerifyAuthorize;

public class MainVerify extends VerifyAuthorize{

@Override
public void onSaveInstanceState(Bundle outState) {
}

@Override
protected void onAuthGrant() {
    if ( getActivity()!= null ) {
        Intent intent = new Intent();
        intent.setClass( getActivity(), QPlatformActivity.class);
        intent.putExtra("isLogin", true);
         getActivity().startActivity(intent);
         getActivity().finish();
    }
}

@Override
protected void onAuthTimeOut() {
    if ( getActivity()!= null ) {
         getActivity().finish();
    }
}

}
