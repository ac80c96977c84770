/*
 * Shows a full-screen advertisement as one page of the lock screen. initView picks one stored ad
 * at random by priority weight and shows its local image over a hidden web view; a tap loads the
 * ad's URL into that web view. The web view's back key calls back_to_init_status, which hides the
 * web view and restores the image. startAuthorizeFunction only moves focus to the root and web
 * view, and stopAuthorizeFunction does nothing.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bralaro.ad.ADManager;
import com.bralaro.ad.ADTable;
import com.bralaro.ad.ADWebView;
import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import utils.AuthFunctionView;
import utils.ReusableUtil;

public class ScreenLockADView extends AuthFunctionView {
   static private final String TAG = ScreenLockADView.class.getCanonicalName();



    private ImageView myImage;
    private Bitmap myBitmap;
    private ADWebView webview;
    private ADTable.AD_Item show_ad;
    private String directUrl;
    private View rootView;
   private Context context;
   public ScreenLockADView(Context context) {
      super(context);
      this.context=context;
   }

   public ScreenLockADView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context=context;
   }

   public ScreenLockADView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.context=context;
   }
    /**
     * priority_list holds running totals, and the first ad whose total exceeds a random integer
     * from 1 to the total is returned. With priorities 3 and 5 the totals are [3, 8]: draws 1–2
     * pick the first ad, draws 3–7 the second, and a draw of 8 matches neither and falls to the
     * first ad. If all priorities are zero, the draw is 1 and the first ad is returned.
     */
    private ADTable.AD_Item selectRandomAD(Context context){

        ADManager admanager=new ADManager(context);

        ArrayList<ADTable.AD_Item> ad_list=admanager.getAllFullscreenADs();
        ArrayList<Integer> priority_list=new ArrayList<>();
        if(ad_list==null || ad_list.size()==0){
            return null;
        }
        int total_priority_weight=0;
        for(ADTable.AD_Item ad:ad_list){
            total_priority_weight+=ad.get_priority();
            priority_list.add(total_priority_weight);
        }
        int random_select=(int) (Math.random()*total_priority_weight+1);
        for(int i=0;i<priority_list.size();i++){
            if(priority_list.get(i)>random_select){
                return ad_list.get(i);
            }
        }
        return ad_list.get(0);
    }


	/**
	 * Loads every link in the same view and returns true, so navigation stays inside the ad view.
	 */
	WebViewClient mWebViewClient = new WebViewClient() {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	view.loadUrl(url);
	    	return true;
	    }
    };
   @Override
   protected void initView(final Context context) {
       rootView = View.inflate(context, R.layout.adfragment, null);
       webview = (ADWebView)rootView.findViewById(R.adfragment.webView);
       myImage=(ImageView)rootView.findViewById(R.adfragment.adImage);

       // The bundled default image stays shown when no ad is stored, the ad is not an image type,
       // or its file is missing.
       myImage.setImageResource(R.drawable.default_screen_lock_img);

       final View clickview=rootView.findViewById(R.adfragment.clickView);
       show_ad=selectRandomAD(context);
       if(show_ad!=null){
           if(show_ad.get_show_type()==2){//2:advertisement image
               try {


                   File imgFile = new  File(show_ad.get_local_path());

                   if(imgFile.exists()){

                       FileInputStream fis=new FileInputStream(imgFile);
                       BitmapFactory.Options options=new BitmapFactory.Options();
                       options.inJustDecodeBounds =false;
                       // Half width and height in RGB_565 (2 bytes per pixel) turns a 1080×1920
                       // file into a 540×960 bitmap of about 1 MB.
                       options.inSampleSize=2;
                       options.inPreferredConfig = Bitmap.Config.RGB_565;
                       options.inDither = true;

                       // The stream is closed even when decoding throws; the exception then
                       // reaches the outer catch, which only logs it.
                       try {
                           myBitmap= BitmapFactory.decodeStream(fis, null, options);
                       } finally {
                           fis.close();
                       }
                       myImage.setImageBitmap(myBitmap);
                   }
                   clickview.setOnClickListener(new View.OnClickListener() {
                       public void onClick(View v) {

                           myImage.setVisibility(View.GONE);
                           webview.setWebViewClient(mWebViewClient);
                           // The query carries the ad id and the logged-in account id, so ad 7
                           // gives the ad URL followed by ?ADid=7&account_id= and the account id.
                           String load_url=show_ad.get_url()+"?ADid="+show_ad.get_id()+"&account_id="+ QAccountManager.getInstance(context).getLoginAccountId();
                           webview.getSettings().setJavaScriptEnabled(true);
                           webview.setOnTouchListener(new View.OnTouchListener() {
                               private boolean is_click = true;

                               @Override
                               public boolean onTouch(View v, MotionEvent event) {
                                   // Returning true consumes every event except moves, so the page
                                   // can be scrolled but taps never reach the web view's own
                                   // handling.
                                   return event.getAction() != MotionEvent.ACTION_MOVE;
                               }
                           });
                           webview.loadUrl(load_url);
                           webview.setVisibility(View.VISIBLE);
                       }


                   });
                   webview.setVisibility(View.INVISIBLE);
               } catch (Exception e) {
                   ReusableUtil.Log(TAG, e);
               }

           }
           // The back-key hook is set for every selected ad, image or not.
           webview.setBackKeyListener(new ADWebView.BackkeyListener() {
               @Override
               public void onBackKey() {
                   	back_to_init_status();
               }
           });
       }


   }



   @Override
   public void startAuthorizeFunction() {
       if(rootView!=null){
            rootView.requestFocus();
           if(webview!=null){
               webview.setFocusable(true);
               webview.setFocusableInTouchMode(true);
               webview.requestFocus();
           }
       }

   }

   @Override
   public void stopAuthorizeFunction() {
	   
   }

   @Override
   public View getView() {
      return rootView;
   }
    public void back_to_init_status(){
        if(myImage!=null){
            myImage.setVisibility(View.VISIBLE);
        }
        if(webview!=null){
            webview.setVisibility(View.INVISIBLE);
        }

    }
}
