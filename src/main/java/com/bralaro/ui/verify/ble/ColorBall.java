package com.bralaro.ui.verify.ble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap drawn at a movable position. It starts off screen until it is first placed.
 */
public class ColorBall {

    private final Bitmap bitmap;
    private int x = -1024;
    private int y = -1024;

    public ColorBall(Context context, int drawableRes) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
