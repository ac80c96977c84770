/*
 * Wraps another AnimationDrawable and, once started, polls the wrapped animation every 50 ms until
 * it shows its last frame. It then calls the subclass hook onAnimationFinish and plays any
 * follow-up animation and status message that were queued. Queuing while nothing is playing runs
 * the follow-up at once, and stop cancels the pending poll.
 */
package com.bralaro.ui.component;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import utils.ReusableUtil;

public abstract class BralaRoAnimDrawable extends AnimationDrawable{
    AnimationDrawable thisAnim;
    BralaRoAnimDrawable nextAnim;
    ImageView nextview;
    String NextMsg;
    TextView NextMsgTextview;
    int NextMsgDuration = 0;
    int NextMsgColor = 0;
    int totalFrame = 0;
    Handler mAnimationHandler = new Handler();
    // From start until the wrapped animation's last frame or stop; the wrapped drawable's own
    // isRunning stays true after a one-shot's last frame.
    boolean animating = false;

    public BralaRoAnimDrawable(AnimationDrawable aniDrawable) {
        this.thisAnim = aniDrawable;
        totalFrame = thisAnim.getNumberOfFrames();
    }

    public void start(){
        super.start();
        thisAnim.start();
        animating = true;
        // 動畫結束後，執行接下來的動畫
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The wait ends when the current frame is the last one, e.g. frame index 4 of 5. A
                // looping animation also ends the wait the first time it reaches that frame.
                if (thisAnim.getCurrent().equals(thisAnim.getFrame(totalFrame - 1))) {
                    animating = false;
                    onAnimationFinish();
                    runNextAnim();
                    runNextMsg();
                } else {
                    mAnimationHandler.postDelayed(this, 50);
                }
            }
        }, 50);
    }

    /**
     * Sums the durations of the frames added to this drawable itself, not those of the wrapped
     * animation, so it returns 0 when this drawable holds no frames of its own.
     */
    public int getTotalDuration_2(){
        int iDuration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++){
            iDuration += getDuration(i);
        }
        return iDuration;
    }

    private void runNextAnim() {
        if (nextview != null && nextAnim != null) {
            nextview.setVisibility(View.VISIBLE);
            nextAnim.start();
        }
        // Both references are cleared whether or not they were run, so a queued animation fires at
        // most once per addNextAnimation call.
        nextview = null;
        nextAnim = null;
    }

    public synchronized void addNextAnimation(ImageView next_view, BralaRoAnimDrawable next_anim){
        this.nextview = next_view;
        this.nextAnim = next_anim;
        // When the wrapped animation is not playing, the queued animation starts at once.
        if (!animating) {
            runNextAnim();
        }
    }

    public void stop(){
        super.stop();
        thisAnim.stop();
        animating = false;
        if (mAnimationHandler != null){
            // Removing every callback drops the pending poll, so this run never reaches
            // onAnimationFinish. Because animating is now false, the next addNext call runs its
            // follow-up at once.
            mAnimationHandler.removeCallbacksAndMessages(null);
        }
    }

    private void runNextMsg(){
        if (NextMsg != null && NextMsgTextview != null){
            ReusableUtil.updateStatusTextView(NextMsgTextview, NextMsg, NextMsgColor, NextMsgDuration);
        }
        // Only the text is cleared. The target view, color and duration stay until the next
        // addNextShowMsg overwrites them.
        NextMsg = null;
    }

    public void addNextShowMsg(TextView msgtextview, String newMsg, int color, int duration){
        NextMsgTextview = msgtextview;
        NextMsg = newMsg;
        NextMsgDuration = duration;
        NextMsgColor = color;
        if (!animating){
            runNextMsg();
        }
    }

    public abstract void onAnimationFinish();
}
