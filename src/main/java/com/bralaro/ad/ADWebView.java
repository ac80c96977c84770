package com.bralaro.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * WebView of an advert page that hands the BACK key to its listener, when one is set.
 */
public class ADWebView extends WebView {

    public interface BackkeyListener {
        void onBackKey();
    }

    private BackkeyListener backKeyListener;

    public ADWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackKeyListener(BackkeyListener listener) {
        backKeyListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backKeyListener != null) {
            backKeyListener.onBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
