/*
 * Runs a voice verification screen: it inflates its layout, drives a VerifyVoiceControl, and turns
 * the control's callbacks into status text, result animations and a scrolling bar graph of input
 * volume. startAuthorizeFunction shows a three-second countdown whose last tick calls
 * control.startAuthorize. Volume reports then feed startVoiceAnimation, a success broadcasts the
 * account id once its animation ends, and a timeout plays a fail animation and restarts the
 * countdown. UI steps are posted to one Handler, and stopAuthorizeFunction clears that queue and
 * bumps authorizeSession so an earlier timeout cannot restart the countdown. initView has to run
 * first, since it creates the control and finds the views the other methods use.
 */
package com.bralaro.screenlock.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaro.control.verify.VerifyVoiceControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.bralaro.ui.component.GraphViewData;
import com.bralaro.ui.component.VoiceBarGraphView;
import com.jjoe64.graphview.GraphViewSeries;

import utils.AuthFunctionView;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

class VoiceAuthView extends AuthFunctionView {

    /**
     * Created in each constructor on the constructing thread's Looper; the countdown and graph
     * updates all run through it, so removeCallbacksAndMessages in stopAuthorizeFunction cancels
     * them together.
     */
    private Handler handler;
    private AnimationDrawable animresult;
    private ImageView anim_result;
    private Context context;
    private View rootView;
    private LinearLayout voicebarlayout;
    private Runnable voiceAnimation;
    private VoiceBarGraphView graphView;
    private GraphViewData[] voice_data;
    private GraphViewSeries exampleSeries;
    protected VerifyVoiceControl control;

    TextView waitSecondTextView;
    private final int WAIT_SECOND = 3;
    /**
     * Seconds left on the countdown; decremented by each tick and set back to WAIT_SECOND when the
     * countdown ends or authorization stops.
     */
    private int waitverifySecond = WAIT_SECOND;
    /**
     * Number of bars in the volume graph; the first and last are pinned, leaving the 148 between
     * them to scroll.
     */
    private final int barCounts = 150;
    private TextView statusTextView;
    private boolean is_init_success = false;
    private String accountId;
    private boolean isUsingBySDK;
    /**
     * Run counter bumped by stopAuthorizeFunction; a timeout callback captures it and restarts the
     * countdown only if no stop happened while its animation played.
     */
    private volatile int authorizeSession;

    public VoiceAuthView(Context context) {
        super(context);
        handler = new Handler();
        this.context = context;
    }

    public VoiceAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        this.context = context;
    }

    public VoiceAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler();
        this.context = context;
    }

    @Override
    protected void initView(Context context) {
        // Inflated without a parent; getView hands rootView to the caller to attach, and returns
        // null until this runs.
        rootView = View.inflate(context, R.layout.verify_voice, null);
        anim_result = (ImageView) rootView.findViewById(R.verify_voice.anim_voice_result);

        control = new VerifyVoiceControl(context, false);
        voicebarlayout = (LinearLayout) rootView.findViewById(R.verify_voice.voice_show_bar);
        waitSecondTextView = (TextView) rootView.findViewById(R.verify_voice.count);
        statusTextView = (TextView) rootView.findViewById(R.verify_voice.statusTextView);
        statusTextView.setVisibility(View.INVISIBLE);

        control_set_listener();
    }

    private void control_set_listener() {
        control.setControlListener(new ControlListener() {

            @Override
            public void onProgress(QEvent Status, Object... objects) {
                // Only volume reports are handled; objects[0] must be a Double, and each report
                // adds one bar to the graph.
                if (Status == QEvent.onCurrentVolume) {
                    startVoiceAnimation((Double) objects[0]);
                }
            }

            @Override
            public void onInit(QEvent Status, Object... objects) {
                switch (Status) {
                    case Init_Fail:
                        // On failure objects[0] is expected to be a QEvent; only isEmpty gets a
                        // message, and other failure reasons leave the status text unchanged.
                        if ((QEvent) objects[0] == QEvent.isEmpty) {
                            //No Exists Template.
                            ReusableUtil.updateStatusTextView(statusTextView, context.getString(R.string.no_template), Color.RED, Color.WHITE);
                        }
                        is_init_success = false;
                        break;

                    case Init_Success:
                        ReusableUtil.updateStatusTextView(statusTextView, context.getString(R.string.speak_in), Color.rgb(152, 152, 152), Color.WHITE);
                        is_init_success = true;
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onFinish(QEvent result, final Object... objects) {
                switch (result) {
                    case Auth_Success: {
                        ReusableUtil.updateStatusTextView(statusTextView, context.getString(R.string.identified_confirmed), Color.GREEN, 1000);
                        anim_result.setImageResource(R.anim.anim_voice_success);
                        anim_result.setVisibility(View.VISIBLE);
                        // Read back after setImageResource so the animation started below is the
                        // one just set.
                        animresult = (AnimationDrawable) anim_result.getDrawable();

                        new BralaRoAnimDrawable(animresult) {
                            @Override
                            public void onAnimationFinish() {
                                // objects[0] carries the account id on success; it is read only
                                // after the success animation ends, so the broadcast waits for the
                                // animation.
                                String accountID = (String) objects[0];
                                Intent intent = new Intent();
                                intent.setAction("ACTION_VOICE_VERIFY_SUCCESS");
                                intent.putExtra("KEY_ACCOUNT_ID", accountID);
                                BroadcastReceiveHandler.getInstance().notifyAll(intent);
                            }
                        }.start();
                        break;
                    }

                    case Timeout_Fail: {
                        anim_result.setImageResource(R.anim.anim_voice_fail);
                        animresult = (AnimationDrawable) anim_result.getDrawable();
                        anim_result.setVisibility(View.VISIBLE);
                        // Authorization is stopped here and only starts again from the countdown
                        // that runs after the fail animation.
                        control.stopAuthorize();
                        // Captured now so that a stopAuthorizeFunction call during the animation,
                        // which increments authorizeSession, keeps onAnimationFinish from starting
                        // a new countdown.
                        final int session = authorizeSession;

                        new BralaRoAnimDrawable(animresult) {
                            @Override
                            public void onAnimationFinish() {
                                anim_result.setVisibility(View.INVISIBLE);
                                if (session == authorizeSession) {
                                    startWaitverifySecondToVerify();
                                }
                            }
                        }.start();
                        ReusableUtil.updateStatusTextView(statusTextView, context.getString(R.string.identified_fail), Color.RED, 1000);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Each call posts one graph update instead of drawing directly, so the update runs on the
     * handler's thread.
     */
    private void startVoiceAnimation(final double voiceData) {
        voiceAnimation = new Runnable() {

            public void run() {
                // The graph and its series are removed and added back so the view redraws with the
                // new data; graphView and exampleSeries exist only after startAuthorizeFunction
                // has built them.
                voicebarlayout.removeAllViewsInLayout();
                graphView.removeSeries(exampleSeries);

                double tmpvoiceData;
                // Volume is offset by 10, clamped to the range 0.1 to 30, then squared. For
                // example, 25 becomes 15 and a bar of 225; 45 becomes 35, is clamped to 30, and
                // gives a bar of 900; 8 becomes 0.1 and a bar of 0.01.
                if (voiceData > 10.0) {
                    tmpvoiceData = voiceData - 10.0;

                } else {
                    tmpvoiceData = 0.1;
                }
                double _voiceData = tmpvoiceData > 30.0 ? 30.0 : tmpvoiceData;
                // The end bars are pinned at 900, the largest height any scrolled bar can reach.
                voice_data[0].setData(0, Math.pow(30.0, 2));
                voice_data[barCounts - 1].setData(barCounts - 1, Math.pow(30.0, 2));
                // Shifts bars 1 to 148 one place left, dropping the oldest value at bar 1; bar 148
                // briefly copies the pinned 900 from bar 149 before the new value overwrites it
                // below.
                for (int i = 1; i < barCounts - 1; i++) {
                    voice_data[i].setData(i, voice_data[i + 1].getY());
                }
                voice_data[barCounts - 2].setData(barCounts - 2, Math.pow(_voiceData, 2.0));

                exampleSeries.resetData(voice_data);
                graphView.addSeries(exampleSeries);
                voicebarlayout.addView(graphView);
            }
        };
        handler.post(voiceAnimation);
    }

    /**
     * Counts down once per second from waitverifySecond: starting at 3, the first tick shows 2,
     * the second shows 1, and the third starts authorization, about three seconds after the call.
     */
    private void startWaitverifySecondToVerify() {
        waitSecondTextView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (waitverifySecond <= 1) {
                    // Any running attempt is stopped before a fresh one starts, and a zero volume
                    // adds a 0.01 bar as the new attempt begins.
                    control.stopAuthorize();

                    waitSecondTextView.setVisibility(View.INVISIBLE);
                    waitSecondTextView.setText(String.valueOf(WAIT_SECOND));
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setTextColor(Color.WHITE);
                    statusTextView.setText(context.getString(R.string.speak_in));

                    startVoiceAnimation(0);
                    control.startAuthorize();
                    waitverifySecond = WAIT_SECOND;
                } else {
                    waitverifySecond--;
                    waitSecondTextView.setText(String.valueOf(waitverifySecond));
                    // Reposts the same Runnable, so one tick stays pending per countdown until the
                    // countdown ends or the handler queue is cleared.
                    handler.postDelayed(this, 1000);
                }
            }

        }, 1000);
    }

    @Override
    public void startAuthorizeFunction() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The countdown starts before the graph data are built, which works because its
                // first tick comes a second later, after this Runnable finishes. Without a
                // successful init, the countdown label is removed and nothing starts.
                if (control != null && control.GetInitStatus()) {
                    statusTextView.setVisibility(View.INVISIBLE);
                    waitSecondTextView.setVisibility(View.VISIBLE);
                    waitSecondTextView.setText(String.valueOf(WAIT_SECOND));
                    startWaitverifySecondToVerify();

                    // Each start allocates a fresh 150-bar series at zero and a new graph view,
                    // discarding any drawn history.
                    voice_data = new GraphViewData[barCounts];
                    for (int i = 0; i < barCounts; i++) {
                        voice_data[i] = new GraphViewData(i, 0);
                    }
                    exampleSeries = new GraphViewSeries(voice_data);
                    graphView = new VoiceBarGraphView(context, "");
                    graphView.setShowHorizontalLabels(false);
                    graphView.setShowVerticalLabels(false);
                } else if (waitSecondTextView != null) {
                    waitSecondTextView.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void stopAuthorizeFunction() {
        // Incremented first so a fail animation still playing will not restart the countdown when
        // it ends.
        authorizeSession++;
        if (control != null)
            control.stopAuthorize();
        if (handler != null) {
            // Passing null drops every pending post, including countdown ticks and queued graph
            // updates.
            handler.removeCallbacksAndMessages(null);
        }
        // Reset so the next start counts down the full three seconds even after a stop
        // mid-countdown.
        waitverifySecond = WAIT_SECOND;
    }
}
