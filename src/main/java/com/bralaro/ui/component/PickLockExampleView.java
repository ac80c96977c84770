/*
 * Plays a demonstration over an ImageView: ten numbered circles in two side columns and a middle
 * pair, and a green-tinted finger image with a hand image that glides from the view's centre to
 * the circle showing 5, then grows and fades. startVerify arms the animation and reset hides it.
 * onMeasure supplies the centre and sizes that onDraw lays out against. onDraw drives the frames
 * itself: each pass records circle centres and the target, advances state at most once per DELAY,
 * and calls postInvalidate until the fade ends, when the finish listener is notified.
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
import android.widget.ImageView;

import com.bralaro.qplatform.R;

import java.util.ArrayList;

public class PickLockExampleView extends ImageView {

	/**
	 * Holds one digit and the centre where onDraw last drew its circle; x and y stay 0 until the
	 * first animated draw.
	 */
	class RandomNum {
		public RandomNum() {
		}

		public RandomNum(int number) {
			num = number;
		}

		float x;
		float y;
		int num;
	}

	public interface OnResultListener {
		void onResult(MoveResult result);

		void onProgressing(MoveResult progress);
	}

	public interface OnAnimationFinishListener {
		void OnAnimationFinish();
	}

	public enum MoveResult {
		WrongNumber, NoSelect, CorrectNum, PushDownStart
	}

	private float nowX = 60;// 指をあらわすBitmap(ble_fingerprint)のいまの中心x位置
	private float nowY = 60;// 指をあらわすBitmap(ble_fingerprint)のいまの中心y位置
	private int parentWidth;// 親Viewの横幅
	private int parentHeight;// 親Viewの縦幅
	final float scale = getContext().getResources().getDisplayMetrics().density;
	private int num_size = (int) (25 * scale);// dipからピクセルに変換しています
	private int circle_size = (int) (25 * scale);// dipからピクセルに変換しています
	private float text_size_padding = 0;// 数字表示を中心に合わせるためのピクセル数
	private int setting_num = 0;// 正解とする数字
	private ArrayList<RandomNum> number;
	private boolean is_matching_start = false; // アニメーション中ならtrue
	private boolean success_flag = false;
	private boolean fail_flag = false;
	private int success_alpha = 255;
	private long last_tick = 0;
	private long STARTDELAY = 1500; // アニメーションの始める前の待ち時間(msec)
	private Bitmap scaledbitmap; // 拡大加工した指の画像データ
	private OnAnimationFinishListener finishlistener; // アニメーションが終わったときに通知するリスナー
	/**
	 * Entry i is the digit for circle index i, counted down the left column, then the top and
	 * bottom of the middle column, then down the right column; so 2 sits top-left and 5, at index
	 * 6, top-right.
	 */
	private int[] numarray = { 2, 9, 1, 4, 3, 8, 5, 7, 0, 6 }; // 数字をどの位置に並べるかを指定
	private final Bitmap bitmap = ((BitmapDrawable) getResources()
			.getDrawable(R.drawable.ble_fingerprint)).getBitmap();
	private final Bitmap examplehandbitmap = ((BitmapDrawable) getResources()
			.getDrawable(R.drawable.example_hand)).getBitmap();
	private final static long DELAY = 30; // 描画の更新間隔(msec)
	private final static float GESTURE_THRESHOLD_DIP = 16.0f;

	public PickLockExampleView(Context context) {
		super(context);
		init_number();
	}

	public PickLockExampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_number();
	}

	public PickLockExampleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_number();
	}

	public void setOnAnimationFinishListener(
			OnAnimationFinishListener Listener) {
		finishlistener = Listener;
	}

	private void fireOnAnimationFinish() {
		if (finishlistener != null) {
			finishlistener.OnAnimationFinish();
		}
	}

	/**
	 * Clears the list first, so a repeated call still leaves exactly ten entries in numarray
	 * order.
	 */
	private void init_number() {// コンストラクタから呼び出される
		if (number == null) {
			number = new ArrayList<PickLockExampleView.RandomNum>();
		}
		number.clear();
		for (int i = 0; i < 10; i++)
			number.add(new RandomNum(numarray[i]));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the spec sizes for layout and re-centres the finger on every measure, so a measure
		// pass during the animation restarts its path from the centre.
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		nowX = parentWidth / 2;
		nowY = parentHeight / 2;
		centerX = parentWidth / 2;
		centerY = parentHeight / 2;
		setMeasuredDimension(parentWidth, parentHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setNumber(int num) {
		setting_num = num;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 数字表示の場所を決定する
		float x_distance = parentWidth / 8;
		// Circles sit width/8 in from each side, at row centres of 1/8, 3/8, 5/8 and 7/8 of the
		// height; at 800x800 the left column is at x=100 with y=100, 300, 500 and 700.
		float y_distance = parentHeight / 4;

		// 円を表示するためのPaint設定
		Paint circlepaint = new Paint();
		circlepaint.setColor(Color.rgb(0xFF, 0xA5, 0x00));
		circlepaint.setStrokeWidth(5);
		circlepaint.setStyle(Paint.Style.STROKE);

		// 文字を表示するためのPaint設定
		Paint textpaint = new Paint(Paint.LINEAR_TEXT_FLAG);
		textpaint.setColor(Color.rgb(0xFF, 0xA5, 0x00));
		textpaint.setTextSize(num_size);
		// Ascent is negative, so adding half of |ascent + descent| to the circle centre gives a
		// baseline that centres the digit vertically.
		text_size_padding = Math.abs(((textpaint.descent() + textpaint.ascent())) / 2);
		textpaint.setTextAlign(Paint.Align.CENTER);

		// Index into number, advanced only when a cell gets a position, so it walks from 0 to 9
		// over the ten drawn circles.
		int c = -1;
		if (!(is_matching_start || success_flag || fail_flag)) {// 最初はアニメーションがはじまっていないのでなにも描かない

		} else {// アニメーション中はこっちが動く
			// ここから、数字を表示するためのforのループ
			for (int i = 1; i < 4; i++) {
				for (int j = 1; j < 5; j++) {
					float fixed_j = (float) (j - 0.5);// 各行の中心位置にするための補正
					float pos_x = 0;
					float pos_y = 0;
					if (i == 2) {
						if ((j == 1 || j == 4)) {
							pos_x = parentWidth / 2;
							pos_y = y_distance * fixed_j;
							c++;
						}
					} else {
						if (i == 1) {
							pos_x = x_distance;
							pos_y = y_distance * fixed_j;
							c++;
						} else {
							pos_x = parentWidth - x_distance;
							pos_y = y_distance * fixed_j;
							c++;
						}

					}
					// 円の場所を決定し、その円との当たり判定をしている
					if (Math.pow(nowX - pos_x, 2) + Math.pow(nowY - pos_y, 2) < Math
							.pow(circle_size, 2)) {
						// The finger centre is within circle_size of this circle, so it is drawn
						// thick and bold; the paints are shared, so the else branch must reset
						// them for the next circle.
						circlepaint.setStrokeWidth(15);
						textpaint.setFakeBoldText(true);

					} else {
						circlepaint.setStrokeWidth(5);
						textpaint.setFakeBoldText(false);
					}
					// Middle-column rows 2 and 3 keep position 0 and draw nothing.
					if (!(pos_x == 0 || pos_y == 0)) {
						canvas.drawCircle(pos_x, pos_y, circle_size,
								circlepaint);// 円を書くための処理
						canvas.drawText(Integer.toString(number.get(c).num),
								pos_x, text_size_padding + pos_y, textpaint);// 数字を描くための処理
						// Recorded each frame so that isOnRightNum tests points against where the
						// circles were last drawn.
						number.get(c).x = pos_x;
						number.get(c).y = pos_y;
						// 数字5の円の位置を指の移動先にする
						if (number.get(c).num == 5) {
							targetX = number.get(c).x;
							targetY = number.get(c).y;
						}
					}
				}
			}
			// 指を表示するための処理
			if (scaledbitmap == null)
				scaledbitmap = Bitmap
						.createScaledBitmap(bitmap,
								(int) (bitmap.getWidth() * 1.5),
								(int) (bitmap.getHeight() * 1.5), false);
			Paint fingerpaint = new Paint();

			// The move ends once the finger is within one step of the target. At 800x800 the
			// centre is (400,400), the target (700,100) and the step (6,-6), so after 49 steps x
			// is 694 and |700-694| <= 6 ends the move.
			if (Math.abs(targetX - nowX) <= Math.abs((targetX - centerX) / 50)) {// 移動が終わった時

				// One fade step per DELAY: alpha drops by 10 and the already enlarged bitmap grows
				// another 5%, so the growth compounds.
				if ((System.currentTimeMillis() - last_tick) >= DELAY) {
					last_tick = System.currentTimeMillis();
					success_alpha -= 10;
					scaledbitmap = Bitmap.createScaledBitmap(scaledbitmap,
							(int) (scaledbitmap.getWidth() * 1.05),
							(int) (scaledbitmap.getHeight() * 1.05), false);
				}
				ColorFilter cf = new LightingColorFilter(Color.rgb(0, 255, 0),
						0);
				fingerpaint.setColorFilter(cf);// 指の画像の色を変える
				fingerpaint.setAlpha(success_alpha);

				canvas.drawBitmap(scaledbitmap, nowX - scaledbitmap.getWidth()
						/ 2, nowY - scaledbitmap.getHeight() / 2, fingerpaint);

				// Starting from 255, steps 1 to 15 keep alpha above 100; the 16th leaves 95, which
				// stops the redraws and notifies the finish listener.
				if (success_alpha > 100) {
					postInvalidate();
				} else {
					fireOnAnimationFinish();
				}
			} else {
				ColorFilter cf = new LightingColorFilter(Color.rgb(0, 255, 0),
						0);
				fingerpaint.setColorFilter(cf);// 指の画像の色を変える
				canvas.drawBitmap(scaledbitmap, nowX - scaledbitmap.getWidth()
						/ 2, nowY - scaledbitmap.getHeight() / 2, fingerpaint);

				canvas.drawBitmap(examplehandbitmap, nowX
						- examplehandbitmap.getWidth() / 2, nowY
						- examplehandbitmap.getHeight() / 2, null);
				// アニメーションさせる処理
				if ((System.currentTimeMillis() - last_tick) >= DELAY) {
					// Movement waits until STARTDELAY has been counted down by the time elapsed
					// between qualifying draws.
					if (STARTDELAY > 0) {
						long now = System.currentTimeMillis();
						STARTDELAY -= now - last_tick;
						last_tick = now;
					} else {
						last_tick = System.currentTimeMillis();
						// Each step covers one fiftieth of the offset from centre to target, so
						// the path is a straight line.
						nowX += (targetX - centerX) / 50;
						nowY += (targetY - centerY) / 50;
					}
				}
				// Requests the next frame even while STARTDELAY is still counting down, which
				// keeps the loop running until the move ends.
				postInvalidate();
			}

		}
	}

	// アニメーションの状態を初期化するための処理
	public void reset() {
		// With the success and fail flags also false, the next draw shows nothing and posts no
		// further frame; nowX and nowY are left for startVerify to reset.
		is_matching_start = false;
		success_alpha = 255;
		STARTDELAY = 1500;
		postInvalidate();
	}

	// アニメーションを始めるための処理
	public void startVerify() {
		success_alpha = 255;
		STARTDELAY = 1500;
		// last_tick starts now, so STARTDELAY is counted from this call, and a fresh 1.5x finger
		// bitmap undoes the growth from any earlier fade. If this runs before the first measure,
		// onMeasure later moves the finger to the centre.
		last_tick = System.currentTimeMillis();
		nowX = centerX;
		nowY = centerY;
		scaledbitmap = Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() * 1.5),
				(int) (bitmap.getHeight() * 1.5), false);
		is_matching_start = true;
		postInvalidate();
	}

	private float targetX = 0;
	private float targetY = 0;
	private float centerX = 0;
	private float centerY = 0;

	/**
	 * Checks the circles in list order and the first one containing the point decides: CorrectNum
	 * if its digit equals setting_num, otherwise WrongNumber; no hit gives NoSelect.
	 */
	private MoveResult isOnRightNum(float x, float y) {
		for (RandomNum tmpnum : number) {
			// 数字の範囲をタッチしたかどうか
			if (tmpnum.num == setting_num) {
				if (Math.pow(tmpnum.x - x, 2) + Math.pow(tmpnum.y - y, 2) < Math
						.pow(circle_size, 2))
					return MoveResult.CorrectNum;

			} else {
				if (Math.pow(tmpnum.x - x, 2) + Math.pow(tmpnum.y - y, 2) < Math
						.pow(circle_size, 2))
					return MoveResult.WrongNumber;
			}
		}
		return MoveResult.NoSelect;
	}
}
