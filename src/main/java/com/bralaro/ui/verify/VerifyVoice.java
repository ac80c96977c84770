/*
 * Runs a voice verification screen, driven by a control object built with each view and a Handler
 * on the thread that constructed the fragment. When the control reports it is initialised,
 * startAuthorizeFunction shows a three-second countdown and builds a 150-bar graph, and the end of
 * the countdown starts authorizing. Volume events from the control then scroll new bars into the
 * graph. On success a result animation plays and then the account id is broadcast; on failure a
 * fail animation plays and the countdown restarts, unless a stop happened meanwhile. The
 * authorizeSession counter, bumped by each stop, is what tells a stale failure callback to do
 * nothing.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import utils.AuthFragment;
import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;

public class VerifyVoice extends AuthFragment
{

    /**
     * Log tag for the lifecycle and control events.
     */
    public static final String FRAGMENT_TAG= VerifyVoice.class.getSimpleName();

    protected VerifyVoiceControl control;
    private LinearLayout voicebarlayout;
    private TextView statusTextView, waitSecondTextView;
    private ImageView anim_result;
    private AnimationDrawable animresult;
    private Handler handler;
    private VoiceBarGraphView graphView;
    private GraphViewSeries exampleSeries;
    /**
     * Created in startAuthorizeFunction together with exampleSeries and graphView;
     * startVoiceAnimation reads all three.
     */
    private GraphViewData[] voice_data;
    private Runnable voiceAnimation;
    private View rootView;
    private Activity activity;
    private final int WAIT_SECOND = 3;
    /**
     * Seconds left in the countdown. It is set back to WAIT_SECOND when a countdown completes and
     * on every stop.
     */
    private int waitverifySecond = WAIT_SECOND;
    /**
     * Incremented by each stopAuthorizeFunction. Failure callbacks compare their captured copy
     * with it.
     */
    private int authorizeSession = 0;
    /**
     * Bars 0 and barCounts - 1 always hold a fixed height, so barCounts - 2 bars scroll.
     */
    private final int barCounts = 150;
    /**
     * Set true on Init_Success and false on Init_Fail.
     */
    private boolean is_init_success = false;
    /**
     * isLogin is read only when the control is built in onCreateView, so isLogin(...) must be
     * called before the view is created to take effect.
     */
    private boolean isLogin = false, isUsingBySDK;
    private String accountId;

    public VerifyVoice()
    {
        // Handler() binds to the Looper of the thread constructing the fragment, and the countdown
        // and graph updates run on that thread.
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ReusableUtil.Log(FRAGMENT_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }


    private void control_set_listener()
    {
        control.setControlListener(new ControlListener() {
            @Override
            public void onProgress(QEvent Status, final Object... objects)
            {
                // Only current-volume progress events are handled. Their first argument must be a
                // Double.
                if (Status == QEvent.onCurrentVolume)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startVoiceAnimation((Double) objects[0]);
                        }
                    });
                }
            }
            @Override
            public void onInit(final QEvent Status, final Object... objects)
            {
                activity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        ReusableUtil.Log(FRAGMENT_TAG, "onInit.Status = " + String.valueOf(Status));
                        switch (Status)
                        {
                            case Init_Success:
                                is_init_success = true;
                                break;
                            case Init_Fail:
                                ReusableUtil.Log(FRAGMENT_TAG, "(QEvent) objects[0] = "+(QEvent) objects[0]);
                                // The first argument of Init_Fail is read as a QEvent giving the
                                // reason. Only isEmpty changes the label; other reasons just mark
                                // init as failed.
                                if((QEvent) objects[0] == QEvent.isEmpty)//no template exists
                                {
                                    ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.no_template), Color.RED, Color.WHITE);
                                }
                                is_init_success = false;
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onFinish(final QEvent result, final Object... objects)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ReusableUtil.Log(FRAGMENT_TAG, "" + String.valueOf(result));
                        switch (result)
                        {
                            case Auth_Success:
                                ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.identified_confirmed), Color.GREEN, 1000);
                                anim_result.setImageResource(R.anim.anim_voice_success);
                                anim_result.setVisibility(View.VISIBLE);
                                // The drawable is read after setImageResource so that it is the
                                // new success animation.
                                animresult = (AnimationDrawable) anim_result.getDrawable();
                                new BralaRoAnimDrawable(animresult) {
                                    @Override
                                    public void onAnimationFinish()
                                    {
                                        String accountID=(String)objects[0];
                                        Intent intent = new Intent();
                                        intent.setAction("ACTION_VOICE_VERIFY_SUCCESS");
                                        intent.putExtra("KEY_ACCOUNT_ID", accountID);
                                        BroadcastReceiveHandler.getInstance().notifyAll(intent);
                                    }
                                }.start();
                                break;
                            case Auth_Fail:
                            case AudioTooShort:
                            case Timeout_Fail:
                                anim_result.setImageResource(R.anim.anim_voice_fail);
                                animresult = (AnimationDrawable) anim_result.getDrawable();
                                anim_result.setVisibility(View.VISIBLE);
                                // The control is stopped at once so that no further volume events
                                // redraw the graph during the fail animation.
                                control.stopAuthorize();
                                // Captures the session so a stop during the animation cancels the
                                // retry. For example, with 2 captured, a stop raises
                                // authorizeSession to 3, and 2 != 3 skips the countdown.
                                final int session = authorizeSession;
                                new BralaRoAnimDrawable(animresult) {
                                    @Override
                                    public void onAnimationFinish()
                                    {
                                        anim_result.setVisibility(View.INVISIBLE);
                                        if (session == authorizeSession)
                                            startWaitverifySecondToVerify();
                                    }
                                }.start();
                                ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.identified_fail), Color.RED, 1000);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.verify_voice, container, false);
        anim_result = (ImageView) rootView.findViewById(R.verify_voice.anim_voice_result);
        // A new control is built with each view, using isLogin as it stands now.
        control = new VerifyVoiceControl(getActivity(), isLogin);
        voicebarlayout = (LinearLayout) rootView.findViewById(R.verify_voice.voice_show_bar);
        waitSecondTextView = (TextView) rootView.findViewById(R.verify_voice.count);
        statusTextView = (TextView) rootView.findViewById(R.verify_voice.statusTextView);
        // Stays hidden until the countdown ends and the speak prompt is shown.
        statusTextView.setVisibility(View.INVISIBLE);
        control_set_listener();
        return rootView;
    }

    private void startVoiceAnimation(final double voiceData)
    {
        voiceAnimation = new Runnable()
        {
            @Override
            public void run()
            {
                // Each update detaches the graph and its series, rewrites the data and adds both
                // back, so the layout only ever holds this one graph view.
                voicebarlayout.removeAllViewsInLayout();
                graphView.removeSeries(exampleSeries);
                double tmpvoiceData;
                // Maps volume to bar height. For 25, 25 - 10 = 15, drawn as 225. For 8, it becomes
                // 0.1, drawn as 0.01. For 50, 40 is clamped to 30, drawn as 900.
                if(voiceData > 10)
                    tmpvoiceData = voiceData - 10;
                else
                    tmpvoiceData = 0.1;
                if (tmpvoiceData > 30)
                   tmpvoiceData = 30;
                /* The head and tail bars of the voice bar graph always stay at 900 (30^2).
                 * The bars in between shift left by one position on every update.
                 */
                voice_data[0].setData(0, Math.pow(30, 2));
                voice_data[barCounts - 1].setData(barCounts - 1, Math.pow(30, 2));
                // Each bar from 1 to 148 takes its right neighbour's value, so the oldest value at
                // bar 1 drops out. Bar 148 briefly copies fixed bar 149 before the newest value
                // overwrites it.
                for (int i = 1; i < barCounts - 1; i++)
                {
                    voice_data[i].setData(i, voice_data[i + 1].getY());
                }
                // the newest value goes next to the fixed tail bar
                voice_data[barCounts - 2].setData(barCounts - 2, Math.pow(tmpvoiceData,2));
                /* End */
                exampleSeries.resetData(voice_data);
                graphView.addSeries(exampleSeries);
                voicebarlayout.addView(graphView);
            }
        };
        // Posted to the handler, so it runs after startAuthorizeFunction has built the graph
        // objects and is cleared by removeCallbacksAndMessages on stop.
        handler.post(voiceAnimation);
    }

    private void startWaitverifySecondToVerify()
    {
        waitSecondTextView.setVisibility(View.VISIBLE);
        // Each tick runs 1 s after the previous one. Starting from 3, tick one shows 2, tick two
        // shows 1, and tick three sees 1 <= 1 and starts authorizing, about 3 s in total.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ReusableUtil.Log(FRAGMENT_TAG, "getActivity() = "+getActivity());
                ReusableUtil.Log(FRAGMENT_TAG, "isResumed() = "+isResumed());
                ReusableUtil.Log(FRAGMENT_TAG, "isVisible() = "+isVisible());
                // If the fragment is not resumed and visible, the tick is dropped and the loop
                // ends without resetting waitverifySecond.
                if(getActivity() != null && isResumed() && isVisible())
                {
                    if (waitverifySecond <= 1)
                    {
                        // Stops any earlier session before the next start, so two recordings never
                        // overlap.
                        control.stopAuthorize();
                        waitSecondTextView.setVisibility(View.INVISIBLE);
                        waitSecondTextView.setText(String.valueOf(WAIT_SECOND)); // reset showtext
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setTextColor(Color.WHITE);
                        statusTextView.setText(getString(R.string.speak_in));
                        // A value of 0 maps to 0.1, so a near-empty bar is pushed in as recording
                        // begins.
                        startVoiceAnimation(0);
                        control.startAuthorize();
                        waitverifySecond = WAIT_SECOND;
                    }
                    else
                    {
                        waitverifySecond--;
                        waitSecondTextView.setText(String.valueOf(waitverifySecond));
                        // Re-posts this same Runnable for the next one-second tick.
                        handler.postDelayed(this, 1000); // another loop
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView");
        // Cancels pending ticks and graph updates, so none of them touches the destroyed views.
        stopAuthorizeFunction();
    }

    public void isLogin(boolean isLogin)
    {
        this.isLogin = isLogin;
    }

    public void setUsingBySDK(boolean isUsingBySDK, String accountId)
    {
        this.isUsingBySDK = isUsingBySDK;
        this.accountId = accountId;
    }

    @Override
    public void startAuthorizeFunction()
    {
        // The countdown only starts if the control reports a successful init; otherwise it is
        // hidden.
        if (control != null && control.GetInitStatus())
        {
            statusTextView.setVisibility(View.INVISIBLE);
            waitSecondTextView.setVisibility(View.VISIBLE);
            waitSecondTextView.setText(String.valueOf(WAIT_SECOND));
            // The first tick is delayed 1 s and the graph objects below are built in the same
            // call, so they exist before any countdown step or voice update.
            startWaitverifySecondToVerify();
            voice_data = new GraphViewData[barCounts];
            for (int i = 0; i < barCounts; i++)
            {
                // Every bar starts at height 0.
                voice_data[i] = new GraphViewData(i, 0.0);
            }
            exampleSeries = new GraphViewSeries(voice_data);
            // A new graph view is built on each start; startVoiceAnimation clears the previous one
            // from the layout.
            graphView = new VoiceBarGraphView(getActivity(), "");
            graphView.setShowHorizontalLabels(false);
            graphView.setShowVerticalLabels(false);

        }
        else if(waitSecondTextView != null)
        {
            waitSecondTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void stopAuthorizeFunction()
    {
        if (control != null)
            control.stopAuthorize();
        if(handler!=null)
        {
            // A null token removes every pending Runnable on this handler, both countdown ticks
            // and graph updates.
            handler.removeCallbacksAndMessages(null);
        }
        waitverifySecond = WAIT_SECOND;
        // Bumping the session makes any fail animation already running skip its countdown restart.
        authorizeSession++;
    }

    @Override
    public void resetAuthorizeFunction() {

    }
}
