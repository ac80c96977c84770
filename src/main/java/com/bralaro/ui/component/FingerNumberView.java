/*
 * Draws a keypad of the digits 0 to 9 in shuffled positions around the centre and checks a drag
 * gesture against one configured digit. startVerify turns drawing on. A press inside the centre
 * circle starts matching, moves drag a fingerprint bitmap kept inside the view, and the release
 * point is hit-tested against the digit circles recorded by the last draw. The listener gets a
 * verdict on release plus progress events. The bitmap turns red on a wrong digit, or grows and
 * fades in green on success, after which touches are refused until reset.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bralaro.qplatform.R;

import java.util.ArrayList;

import utils.ReusableUtil;

@SuppressWarnings("deprecation")
public class FingerNumberView extends ImageView {

    @SuppressWarnings("unused")
    private static final float GESTURE_THRESHOLD_DIP = 16.0f;

    private int move_x = 0;
    private int move_y = 0;
    private int downX = 0;
    private int downY = 0;
    /**
     * Centre of the fingerprint bitmap and of the highlight test. onMeasure resets it to the view
     * centre and each move sets it to the clamped finger position.
     */
    private float nowX = 60;
    private float nowY = 60;
    private int parentWidth;
    private int parentHeight;

    /**
     * Sizes are in dp converted to pixels, e.g. at density 2.0 the circle radius and the digit
     * text size are both 50 px.
     */
    final float scale = this.getContext().getResources().getDisplayMetrics().density;
    private int num_size = (int) (25 * scale);
    private int circle_size = (int) (25 * scale);
    private float text_size_padding = 0 * scale;
    private int setting_num = 0;  // 可觸發解鎖的號碼
    private OnResultListener resultlistener = null;
    private boolean is_matching_start = false;
    private Bitmap scaledbitmap;
    private boolean success_flag = false;
    private boolean fail_flag = false;
    /**
     * Drops by 10 per success animation step; reset restores full opacity.
     */
    private int success_alpha = 255;
    private long last_tick = 0;
    private static final long DELAY = 30; // 30 ms
    private final Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ble_fingerprint)).getBitmap();
    private boolean start_flag = false;

    public enum MoveResult {
        WrongNumber,
        NoSelect,
        CorrectNum,
        PushDownStart
    }

    class RandomNum {
        int num;
        float x;
        float y;

        public RandomNum() {
        }

        public RandomNum(int num) {
            this.num = num;
            ReusableUtil.Log("Robin","RandomNum = "+this.num);
        }
    }

    private ArrayList<RandomNum> number;

    public FingerNumberView(Context context) {
        super(context);
        init_number();
    }

    public FingerNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_number();
    }

    public FingerNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_number();
    }

    /**
     * Each list slot keeps its own RandomNum object and only the num values are swapped, each slot
     * i with a random slot r in 0..9. The ten digits therefore stay distinct and 0 to 9 each
     * appear once. A slot's index decides where its digit is drawn.
     */
    private void init_number() {
        if (number == null) {
            number = new ArrayList<RandomNum>();
        }
        number.clear();  // 清空，重新初始化
        for (int i = 0; i < 10; i++) {
            number.add(new RandomNum(i));
        }

        // 隨機排序數字順序
        for (int i = 0; i < 10; i++) {
            int r = (int) (Math.random() * 10);
            int tmp = number.get(r).num;
            number.get(r).num = number.get(i).num;
            number.get(i).num = tmp;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are and re-centres the fingerprint on every measure
        // pass.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        nowX = parentWidth / 2;
        nowY = parentHeight / 2;
        setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setNumber(int num) {
        setting_num = num;   // 將該號碼設定為成功解鎖的號碼
    }

    public void setOnResultListener(OnResultListener listener) {
        resultlistener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (start_flag) {
            super.onDraw(canvas);
            // The left column sits at one eighth of the width, the right column at seven eighths
            // and the middle column at half, with rows at (j - 0.5) quarters of the height.
            // Example 800 by 800: x at 100, 400, 700 and y at 100, 300, 500, 700.
            float x_distance = parentWidth / 8;
            float y_distance = parentHeight / 4;

            // 設置畫筆
            Paint circlepaint = new Paint();
            circlepaint.setColor(Color.rgb(255, 165, 0));
            circlepaint.setStrokeWidth(5);
            circlepaint.setStyle(Paint.Style.STROKE);

            // 設置文字畫筆
            Paint textpaint = new Paint(Paint.LINEAR_TEXT_FLAG);
            textpaint.setColor(Color.rgb(255, 165, 0));
            textpaint.setTextSize(num_size);
            // ascent is negative, so half of the magnitude of descent plus ascent moves the
            // baseline down to centre the digit on pos_y.
            text_size_padding = Math.abs((textpaint.descent() + textpaint.ascent()) / 2);
            textpaint.setTextAlign(Paint.Align.CENTER);

            // c counts only filled slots so it indexes the list 0..9: left column 0 to 3 top to
            // bottom, middle top 4 and bottom 5, right column 6 to 9. Middle rows 2 and 3 keep
            // position 0,0 and are skipped, leaving the centre free for the start press.
            int c = -1;

            if (is_matching_start || success_flag || fail_flag) {
                // 將圓形與號碼畫出來
                for (int i = 1; i < 4; i++) {
                    for (int j = 1; j < 5; j++) {

                        float fixed_j = (float) (j - 0.5);
                        float pos_x = 0;
                        float pos_y = 0;
                        if (i == 2) {   // 中央那列
                            if (j == 1 || j == 4) {
                                pos_x = parentWidth / 2;
                                pos_y = y_distance * fixed_j;
                                c++;
                            }
                        } else if (i == 1) {
                            pos_x = x_distance;
                            pos_y = y_distance * fixed_j;
                            c++;
                        } else {
                            pos_x = parentWidth - x_distance;
                            pos_y = y_distance * fixed_j;
                            c++;
                        }
                        // A thicker ring and bold digit mark any circle whose radius contains the
                        // fingerprint centre.
                        if (Math.pow(nowX - pos_x, 2) + Math.pow(nowY - pos_y, 2) < Math
                                .pow(circle_size, 2)) {
                            circlepaint.setStrokeWidth(15);
                            textpaint.setFakeBoldText(true);
                        } else {
                            circlepaint.setStrokeWidth(5);
                            textpaint.setFakeBoldText(false);
                        }

                        if (pos_x == 0 || pos_y == 0) {   // 此位置沒有號碼，不畫圖
                            continue;
                        }

                        // 畫圓圈
                        canvas.drawCircle(pos_x, pos_y, circle_size, circlepaint);
                        // 畫號碼
                        canvas.drawText(Integer.toString(number.get(c).num), pos_x,
                                text_size_padding + pos_y, textpaint);

                        // 記錄該號碼的位置
                        number.get(c).x = pos_x;
                        // isOnRightNum tests against these recorded positions; until the first
                        // keypad draw every digit sits at 0,0.
                        number.get(c).y = pos_y;
                    }
                }

                // Created once at 1.5 times the resource size; reset clears it so the next draw
                // starts from that size again.
                if (scaledbitmap == null) {
                    scaledbitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 1.5), (int) (bitmap.getHeight() * 1.5), false);
                }

                // 畫指紋
                Paint fingerpaint = new Paint();
                if (fail_flag) {
                    // LightingColorFilter multiplies each channel by the given colour and adds 0,
                    // so the red tint keeps only the red channel and the green tint only green.
                    ColorFilter cf_red = new LightingColorFilter(Color.rgb(255, 0, 0), 0x0);
                    fingerpaint.setColorFilter(cf_red);
                    canvas.drawBitmap(scaledbitmap, nowX - scaledbitmap.getWidth() / 2,
                            nowY - scaledbitmap.getHeight() / 2, fingerpaint);
                } else if (success_flag) {
                    // Each draw at least 30 ms after the previous step lowers alpha by 10 and
                    // rescales the already enlarged bitmap by 1.05, so growth compounds. Redraws
                    // continue while alpha is above 100: from 255 it goes 245 down to 105, then
                    // 95. That is 16 steps and roughly 2.2 times the starting size.
                    if (System.currentTimeMillis() - last_tick >= DELAY) {
                        last_tick = System.currentTimeMillis();
                        success_alpha -= 10;
                        scaledbitmap = Bitmap.createScaledBitmap(scaledbitmap, (int) (scaledbitmap.getWidth() * 1.05), (int) (scaledbitmap.getHeight() * 1.05), false);
                    }
                    ColorFilter cf = new LightingColorFilter(Color.rgb(0, 255, 0), 0x0);
                    fingerpaint.setColorFilter(cf);
                    fingerpaint.setAlpha(success_alpha);
                    canvas.drawBitmap(scaledbitmap, nowX - scaledbitmap.getWidth() / 2,
                            nowY - scaledbitmap.getHeight() / 2, fingerpaint);
                    if (success_alpha > 100)
                        postInvalidate();
                } else {
                    ColorFilter cf = new LightingColorFilter(Color.rgb(0, 255, 0), 0x0);
                    fingerpaint.setColorFilter(cf);
                    canvas.drawBitmap(scaledbitmap, nowX - scaledbitmap.getWidth() / 2,
                            nowY - scaledbitmap.getHeight() / 2, fingerpaint);
                }
            }
        }
    }

    /**
     * Clears both result flags and the fade so the fingerprint returns to normal green at its
     * initial size; start_flag and the digit layout are left unchanged.
     */
    public void reset() {
        fail_flag = false;
        success_flag = false;
        success_alpha = 255;
        scaledbitmap = null;
        invalidate();
    }

    /**
     * postInvalidate lets this be called from outside the UI thread.
     */
    public void startVerify() {
        start_flag = true;
        postInvalidate();
    }

    // 判斷目前是否在正確的號碼上
    // 回傳值： WrongNumber=非正確號碼  NoSelect=未選取號碼  CorrectNum=正確號碼
    private MoveResult isOnRightNum(float x, float y) {
        // The first slot in list order whose circle contains the point decides. A point exactly on
        // a circle's edge counts as outside because the test is strict.
        for (RandomNum tmpnum : number) {
            if (tmpnum.num == setting_num) {
                // 判斷是否在此號碼上，若在，回傳正確
                if (Math.pow(tmpnum.x - x, 2) + Math.pow(tmpnum.y - y, 2) < Math
                        .pow(circle_size, 2)) {
                    return MoveResult.CorrectNum;
                }
            } else {
                // 判斷是否在此號碼上，若在，回傳錯誤
                if (Math.pow(tmpnum.x - x, 2) + Math.pow(tmpnum.y - y, 2) < Math
                        .pow(circle_size, 2)) {
                    return MoveResult.WrongNumber;
                }
            }
        }
        return MoveResult.NoSelect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean is_consume = true;

        // Keeps parents such as scroll containers from taking over the drag.
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        // After success every touch is refused until reset clears success_flag.
        if (success_flag) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // 松開手指
                if (is_matching_start && start_flag) {
                    if (resultlistener != null) {
                        MoveResult result = isOnRightNum(event.getX(), event.getY());
                        // On success onResult runs before success_flag is set, while on a wrong
                        // digit fail_flag is set first. A release off every digit also stops
                        // drawing by clearing start_flag.
                        if (result == MoveResult.CorrectNum) {
                            resultlistener.onResult(MoveResult.CorrectNum);
                            success_flag = true;
                        } else if (result == MoveResult.WrongNumber) {
                            fail_flag = true;
                            resultlistener.onResult(MoveResult.WrongNumber);
                            resultlistener.onProgressing(MoveResult.WrongNumber);
                        } else {
                            start_flag = false;
                            resultlistener.onResult(result);
                            resultlistener.onProgressing(MoveResult.NoSelect);
                        }
                    }
                } else if (resultlistener != null) {
                    resultlistener.onProgressing(MoveResult.NoSelect);
                }
                is_matching_start = false;
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                start_flag = false;
                fail_flag = false;
                // The press must fall strictly inside the centre circle. With a 50 px radius on an
                // 800 by 800 view, a press at (430, 440) gives 900 + 1600 = 2500, not below 2500,
                // so matching does not start.
                if (Math.pow(downX - parentWidth / 2, 2)
                        + Math.pow(downY - parentHeight / 2, 2) < Math
                        .pow(circle_size, 2)) {
                    is_matching_start = true;
                    if (resultlistener != null) {
                        resultlistener.onProgressing(MoveResult.PushDownStart);
                    }
                } else {
                    is_matching_start = false;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                int thisX = (int) event.getX();
                int thisY = (int) event.getY();
                // The drag offsets add up across moves, and downX and downY become the latest
                // point so the next move is measured from here.
                move_x -= downX - thisX;
                move_y -= (downY - thisY);
                downX = thisX;
                downY = thisY;
                // 限制手指不能移出螢幕寬高
                if (downX < num_size / 2) { // 左方
                    nowX = num_size / 2;
                } else if (downX > parentWidth - num_size / 2) { // 右方
                    nowX = parentWidth - num_size / 2;
                } else {
                    nowX = downX;
                }
                if (downY < num_size / 2) { // 上方
                    nowY = num_size / 2;
                } else if (downY > parentHeight - num_size / 2) { // 下方
                    nowY = parentHeight - num_size / 2;
                } else {
                    nowY = downY;
                }

                invalidate();
                break;
            default:
                break;
        }

        return is_consume;
    }

    /**
     * onProgressing reports PushDownStart on a centre press and WrongNumber or NoSelect after a
     * release; onResult carries the release verdict.
     */
    public interface OnResultListener {

        public void onProgressing(MoveResult type);

        public void onResult(MoveResult type);
    }
}
