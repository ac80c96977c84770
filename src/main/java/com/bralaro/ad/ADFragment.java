/*
 * Shows one ad in a fragment. init must be called with the item before the view is created,
 * because onCreateView reads it. For an item of show type 2, it decodes the ad's locally stored
 * image into an ImageView and hides the web view. Tapping the overlay click view hides the image
 * and loads the ad URL, tagged with the ad id and the logged-in account id, into the web view. A
 * null item or any other show type leaves the layout as inflated. The decoded bitmap is recycled
 * when the view is destroyed.
 */
package com.bralaro.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.R;

import java.io.File;
import java.io.FileInputStream;

import utils.AuthFragment;
import utils.ReusableUtil;

public class ADFragment extends AuthFragment {

    public static final String FRAGMENT_TAG = ADFragment.class.getSimpleName();
    private View rootView;
    private ImageView myImage;
    /**
     * Set only through init; if it is still null when onCreateView runs, no image or click handler
     * is set up.
     */
    private ADTable.AD_Item show_ad;
    private int mainlayoutID;
    private Bitmap myBitmap;
    private String directUrl;

    public void init(ADTable.AD_Item _ad) {
         show_ad = _ad;
    }


    @Override
    public void startAuthorizeFunction() {
        // Do nothing.
    }

    public void onResume() {
        super.onResume();
        ReusableUtil.hideKeyBoard(this.getActivity());

    }

    @Override
    public void stopAuthorizeFunction() {
        // Do nothing.
    }

    @Override
    public void resetAuthorizeFunction() {
        // Do nothing.
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.adfragment, container, false);

        ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
        final ADWebView webview = (ADWebView) rootView.findViewById(R.adfragment.webView);

        myImage = (ImageView) rootView.findViewById(R.adfragment.adImage);
        final View clickview = rootView.findViewById(R.adfragment.clickView);


        if ( show_ad != null && show_ad.get_show_type() == 2) {

            try {
                File imgFile = new  File(show_ad.get_local_path());
                // If the local file is missing, the image stays empty but the click handler below
                // is still installed.
                if(imgFile.exists()){
                    FileInputStream fis = new FileInputStream(imgFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // A sample size of 2 halves the width and the height, and RGB_565 uses 2 bytes
                    // per pixel instead of 4. For example, a 1080x1920 file decodes to 540x960,
                    // about 1 MB instead of about 8.3 MB at full size in ARGB_8888.
                    options.inSampleSize = 2;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true; // optional
                    try {
                        myBitmap = BitmapFactory.decodeStream(fis, null, options);
                    } finally {
                        fis.close();
                    }
                    myImage.setImageBitmap(myBitmap);
                }

                clickview.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        String load_url;
                        myImage.setVisibility(View.GONE);
                        // The client is set before loading, so links followed from the ad page
                        // open inside this web view.
                        webview.setWebViewClient(mWebViewClient);
                        // With url U, id 7 and account A, this gives U?ADid=7&account_id=A.
                        load_url = show_ad.get_url() + "?ADid=" + show_ad.get_id() + "&account_id=" + QAccountManager.getInstance(getActivity()).getLoginAccountId();

                        ReusableUtil.Log(FRAGMENT_TAG, "ad_url = "+load_url);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.setOnTouchListener(new View.OnTouchListener() {

                            private boolean is_click = true;

                            // Only move events reach the web view; all others are consumed here.
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    return false;
                                }
                                else {return true;}

                            }
                        });
                        webview.loadUrl(load_url);
                        webview.setVisibility(View.VISIBLE);
                    }
                });
                // The web view stays hidden until the click handler makes it visible.
                webview.setVisibility(View.GONE);

            }
            catch (Exception e){
                // Any failure while reading the image or wiring the views is only logged, and the
                // view is still returned.
                ReusableUtil.Log(FRAGMENT_TAG, e);// cannot downdload AD
            }
        }

        return rootView;
    }

    /**
     * Created with the fragment and shared by every click, so each load uses the same client.
     */
    WebViewClient mWebViewClient = new WebViewClient() {
        // keep link navigation inside the web view
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (myBitmap != null && !myBitmap.isRecycled()) {
            // Recycling frees the pixel memory now, and nulling the field stops a later destroy
            // from touching the recycled bitmap.
            myBitmap.recycle();
            myBitmap = null;
            System.gc();
        }
    }
}
