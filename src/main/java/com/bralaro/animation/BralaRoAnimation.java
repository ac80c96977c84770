/*
 * Drives the visual effects of a verification screen: looping radar and scan-bar animations on
 * given views, a fingerprint grid that fills a layout with small point images over time, and a
 * pair of eye markers placed around given coordinates. Start and stop methods come in pairs, and
 * each stop hides or clears the view and cancels what its start set up. The grid and eye effects
 * post work on two separate Handlers made with the object, so stopping one never drops pending
 * posts of the other. Both Handlers use the no-argument constructor, so the object must be built
 * on a thread that has a Looper.
 */
package com.bralaro.animation;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralaro.qplatform.R;

import java.util.Random;

public class BralaRoAnimation 
{	
    private Context context = null;	
    /**
     * Carries only the grid runnable's posts, so clearing it with a null token in
     * stopFingerprintGridAnimation stops the grid sequence without touching the eye markers.
     */
    private Handler fingerprintGridHandler  = new Handler();
    /**
     * Carries only setEyePoint posts; removeEyePoint clears it.
     */
    private Handler handler = new Handler();
	    
	    public BralaRoAnimation(Context context) {
	        this.context = context;
}
	    public void startRadarAnimation(View view) {
	        view.setVisibility(View.VISIBLE);
	        Animation animation = AnimationUtils.loadAnimation(context, R.anim.clockwise);
	        // An animation already attached to the view is kept; the freshly loaded one is
	        // attached only when the view has none.
	        if (view.getAnimation() == null) {
	            view.setAnimation(animation);            
	        }
	        animation.startNow();
	    }
	    
	    public void stopRadarAnimation(View view) {
	        view.setVisibility(View.GONE);
	        // Cancelling and then clearing leaves getAnimation() null, so the next start attaches
	        // a new animation instead of reusing the cancelled one.
	        Animation anim = view.getAnimation();
	        if (anim != null) {
	            anim.cancel();
	            view.clearAnimation();
	        }
	    }
	    
	    public void startScanAnimation(View view) {
	        view.setVisibility(View.VISIBLE);
	        // A second start while the scan bar is already animating does nothing, so the bar is
	        // not restarted mid-sweep.
	        if (view.getAnimation() == null) { 
	            Animation animation = AnimationUtils.loadAnimation(context, R.anim.scanbar);
	            view.startAnimation(animation);
	        }
	    }
	    
	    public void stopScanAnimation(View view) {
	        view.setVisibility(View.GONE);
	        Animation anim = view.getAnimation();
	        if (anim != null) {
	            anim.cancel();
	            view.clearAnimation();
	        }
	    }
	    
	    
	    /**
	     * This removes the points already added and drops anything still posted on the grid
	     * handler.
	     */
	    public void stopFingerprintGridAnimation(ViewGroup view) {
	        fingerprintGridHandler.removeCallbacksAndMessages(null);
	        view.removeAllViews();
	    }
	    
	    /**
	     * w and h are the pixel size of the area the points land in; Random.nextInt needs w of at
	     * least 3 and h above 0. No point is ever drawn when successCount is 0, even if errorCount
	     * is positive, because the first post depends on successCount alone.
	     */
	    public void startFingerprintGridAnimation(final ViewGroup view, final int w, final int h, final int successCount, final int errorCount) {
	        final Random ran = new Random();
	        
	        // Posts the success grid points first, then the error ones, one every 80 ms
	        final Runnable runnable = new Runnable() {
	        	// The counters live inside this runnable, so each call to
	        	// startFingerprintGridAnimation begins a new count from zero.
	        	int successPosted = 0;
	        	int errorPosted = 0;
	            @Override
	            public void run() {
	            	ImageView imageView = new ImageView(context);
	            	if(successPosted < successCount)
	            	{
	                	successPosted++;
	                	// Each run reschedules itself before drawing. With successCount 3 and
	                	// errorCount 2, runs at 100, 180, 260, 340 and 420 ms draw three success
	                	// and two error points; the run at 500 ms hits the final return and the
	                	// chain ends.
	                	fingerprintGridHandler.postDelayed(this, 80);
		                imageView.setImageResource(R.drawable.fingerprint_success_grid);
	            	}
	            	else if(errorPosted < errorCount)
	            	{
	                	errorPosted++;
	                	fingerprintGridHandler.postDelayed(this, 80);
		                imageView.setImageResource(R.drawable.fingerprint_error_grid);
	            	}
	            	else
	            		return;
	            	
	                android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(20, 20);
	                // Points fall in the middle third horizontally: with w 300 the left margin is
	                // 100 plus 0 to 99, so 100 to 199.
	                params.leftMargin = (w / 3) + ran.nextInt(w / 3);
	                params.topMargin = ran.nextInt(h);
	                view.addView(imageView, params);
	            }
	        };
	        
	        if(successCount > 0)
	        	fingerprintGridHandler.postDelayed(runnable, 100);
	    }
	    
	    
	    public void removeEyePoint(RelativeLayout lay_anim) {
	        lay_anim.removeAllViews();
			handler.removeCallbacksAndMessages(null);
	    }
	    public void setEyePoint(final RelativeLayout lay_anim,final int left_x,final int left_y, final int right_x,final int right_y) {
			
	        // Posting rather than drawing directly lets removeEyePoint cancel a placement that has
	        // not run yet.
	        handler.post(new Runnable() {
	            public void run() {
	    	        // Clearing first keeps exactly two markers on the layout however often this is
	    	        // called.
	    	        lay_anim.removeAllViews();	            	
	                
	                int 
	            	width =  120,
	            	height =  60;
	            	
	                android.widget.RelativeLayout.LayoutParams params = null;
	                
	                ImageView LeftEyeImg = new ImageView(context);
	                LeftEyeImg.setImageResource(R.drawable.eye);
	    			params = new android.widget.RelativeLayout.LayoutParams(width, height);	    	         
	    	        // Subtracting half the 120 by 60 size centres each marker on its point: left_x
	    	        // 200 and left_y 150 give margins 140 and 120.
	    	        params.leftMargin = left_x-60;   
	    	        params.topMargin  = left_y-30; 
	                lay_anim.addView(LeftEyeImg, params);		                	                
	                
	                ImageView RightEyeImg = new ImageView(context);
	                RightEyeImg.setImageResource(R.drawable.eye);
	    			params = new android.widget.RelativeLayout.LayoutParams(width, height);	    	         
	    	        params.leftMargin = right_x-60;   
	    	        params.topMargin  = right_y-30; 
	                lay_anim.addView(RightEyeImg, params);	
	            }	            
	        });
	    }
	}
