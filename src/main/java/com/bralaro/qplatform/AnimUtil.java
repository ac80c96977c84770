package com.bralaro.qplatform;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Page slides for the ViewFlippers of the app-lock grid and the quick launcher: the next page
 * comes in from the right while the current one leaves to the left, and the reverse going back.
 */
public class AnimUtil {
    private static final long DURATION = 300;

    public static Animation inFromRightAnimation() {
        return slide(1.0f, 0.0f);
    }

    public static Animation outToLeftAnimation() {
        return slide(0.0f, -1.0f);
    }

    public static Animation inFromLeftAnimation() {
        return slide(-1.0f, 0.0f);
    }

    public static Animation outToRightAnimation() {
        return slide(0.0f, 1.0f);
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
