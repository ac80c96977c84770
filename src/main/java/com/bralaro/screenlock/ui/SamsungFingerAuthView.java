/*
 * Shows a fingerprint prompt layout: initView inflates verify_bralaro_fingerprint and runs
 * setListener, and getView hands the inflated root to the caller, while starting and stopping
 * authorization change no state.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bralaro.qplatform.R;

import utils.AuthFunctionView;

class SamsungFingerAuthView extends AuthFunctionView {
    private Context context;
    private View rootView;

    public SamsungFingerAuthView(Context context) {
        super(context);
        this.context = context;
    }

    public SamsungFingerAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SamsungFingerAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private void setListener() {
    }

    @Override
    protected void initView(final Context context) {
        rootView = View.inflate(context, R.layout.verify_bralaro_fingerprint, null);
        setListener();
    }

    @Override
    public void startAuthorizeFunction() {

    }

    @Override
    public void stopAuthorizeFunction() {

    }


    @Override
    public View getView() {
        // Returns null if called before initView, because rootView is assigned only there.
        return rootView;
    }

}
