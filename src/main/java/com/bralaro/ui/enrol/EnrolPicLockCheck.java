/*
 * A fragment that confirms a picture-lock setting: the user must repeat a finger gesture on a
 * FingerNumberView laid over the chosen picture. onCreate reads the setting as PicLockSettingData
 * from the arguments, and onCreateView uses it to show the picture and the target number. A press
 * starts a chain: the fingerprint press animation, then a scan of the white print, then a reverse
 * scan of the green print, and only then startVerify. The verdict from startVerify arrives in
 * onResult. A correct gesture saves the picture and number to the "settings" preferences and,
 * after a one-second pause, shows a completion dialog that leads to the QPlatform page.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.qplatform.R;
import com.bralaro.ui.component.FingerNumberView;
import com.bralaro.ui.component.FingerNumberView.MoveResult;
import com.bralaro.ui.component.FingerNumberView.OnResultListener;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.bralaro.ui.component.ScanImageAnimView;
import com.bralaro.ui.component.ScanImageAnimView.SCAN_METHOD;
import com.bralaro.ui.component.ScanImageAnimView.scanfinihlistener;

import utils.PicLockSettingData;
import utils.ReusableUtil;
import utils.SwitchPage;
import utils.SwitchPage.Page;

public class EnrolPicLockCheck extends Fragment implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    private Bundle bundle;
    private ImageView show_pic;
    private ImageButton cancel_btn;
    private FingerNumberView gridnum_view;
    private ImageView centerfinger;
    private ScanImageAnimView scanimageview;
    private ImageView signalcircle;
    private TextView message;
    private TextView title_message;
    private PicLockSettingData data;
    private BralaRoAnimDrawable verifingAnim;
    /**
     * This is true while the pulsing circle should be visible. A new press sets it false, so the
     * delayed reset after a wrong number does not bring the circle back during a fresh attempt.
     */
    private boolean show_circle=true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        bundle = this.getArguments();
        if (bundle != null) {
            // data is only set when arguments exist, and onCreateView reads it straight away, so
            // this fragment needs a PicLockSettingData argument.
            data = (PicLockSettingData) bundle.getSerializable("PicLockSettingData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.enrol_piclock_check, container, false);
        show_pic = (ImageView) rootView.findViewById(R.enrol_piclock_check.showpic);
        message = (TextView) rootView.findViewById(R.enrol_piclock_check.message);
        signalcircle=(ImageView)rootView.findViewById(R.enrol_piclock_check.signalcircle);
        gridnum_view = (FingerNumberView) rootView.findViewById(R.enrol_piclock_check.gridnum_view);
        cancel_btn  = (ImageButton) rootView.findViewById(R.enrol_piclock_check.cancelbtn);
        title_message = (TextView)rootView.findViewById(R.enrol_piclock_check.title_message);
        show_pic.setImageResource(data.getPic());
        gridnum_view.setNumber(data.getSelectNum());
        centerfinger = (ImageView)rootView.findViewById(R.enrol_piclock_check.center_fingerprint);
        scanimageview =(ScanImageAnimView)rootView.findViewById(R.enrol_piclock_check.scanimageview);
        // This wraps the centre fingerprint's AnimationDrawable. When the press animation
        // finishes, onAnimationFinish runs the two scan stages.
        verifingAnim = new BralaRoAnimDrawable((AnimationDrawable) centerfinger
                .getDrawable()) {

            @Override
            public void onAnimationFinish() {
                // press animation done: scan white print, then reverse-scan green print, then verify
                centerfinger.setVisibility(View.INVISIBLE);
                scanimageview.setVisibility(View.VISIBLE);
                // The background is cleared so the first scan starts from an empty view.
                scanimageview.setBackgroundDrawable(null);
                scanimageview
                        .playAnimation(((BitmapDrawable)EnrolPicLockCheck.this.getResources().getDrawable(
                                R.drawable.white_fingerprint)).getBitmap(), 500L,SCAN_METHOD.NORMAL,
                                new scanfinihlistener() {

                                    @Override
                                    public void onScanAnimFinish() {
                                        // After the first scan, the white print stays as the
                                        // background so the reverse green scan draws over it.
                                        scanimageview
                                                .setBackgroundResource(R.drawable.white_fingerprint);
                                        scanimageview
                                                .playAnimation(
                                                        ((BitmapDrawable)EnrolPicLockCheck.this.getResources().getDrawable(
                                                                R.drawable.ble_green_fingerprint))
                                                                .getBitmap(), 500L,SCAN_METHOD.REVERSE,
                                                        new scanfinihlistener() {

                                                            @Override
                                                            public void onScanAnimFinish() {
                                                                scanimageview
                                                                        .setVisibility(View.INVISIBLE);
                                                                // Verification starts only after both scans end, so
                                                                // the user sees the full animation before a verdict.
                                                                gridnum_view.startVerify();
                                                            }

                                                        });
                                    }

                                });
            }

        };
        setOnclickListner();
        return rootView;
    }

    private void setOnclickListner() {
        cancel_btn.setOnClickListener(this);
        // The circle pulses from 0.2 to full alpha over 1500 ms, reversing without end. The same
        // instance is restarted whenever the idle state returns.
        final AlphaAnimation am= new AlphaAnimation(0.2f, 1);
        am.setDuration(1500);
        am.setRepeatCount(Animation.INFINITE);
        am.setRepeatMode(Animation.REVERSE);
        signalcircle.startAnimation(am);
        gridnum_view.setOnResultListener(new OnResultListener() {

            @Override
            public void onResult(MoveResult result) {
                // A correct gesture saves PicLockBackgrouldResID and PicLockDecideNum, the same
                // keys the position screen writes, each committed as it is put.
                if (result == MoveResult.CorrectNum) {
                    ReusableUtil.updateStatusTextView(message, getString(R.string.ble_auth_success), Color.GREEN,
                            Color.WHITE);
                    SharedPreferences settings = getActivity()
                            .getSharedPreferences(
                                    "settings",
                                    getActivity().MODE_PRIVATE);
                    SharedPreferences.Editor edit = settings
                            .edit();
                    edit.putInt(
                            "PicLockBackgrouldResID",
                            data.getPic())
                            .commit();

                    edit.putInt("PicLockDecideNum",
                            data.getSelectNum())
                            .commit();
                    // Both the OK button and any dismissal of the dialog go to the QPlatform page.
                    final Dialog dialog = ReusableUtil.createMsgDialog1Button(activity,
                            "Fingerprint Motion Setting Complete", getString(R.string.ok) ,new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    SwitchPage.switchPage(activity, Page.QPlatform);
                                }
                            });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            SwitchPage.switchPage(activity, Page.QPlatform);
                        }

                    });
                    // The one-second delay leaves the success status on screen before the dialog
                    // covers it.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    }, 1000);
                } else if (result == MoveResult.WrongNumber) {
                    // Wrong-number and other failures both show a red message, with a different
                    // final argument to updateStatusTextView.
                    ReusableUtil.updateStatusTextView(message, getString(R.string.try_again), Color.RED,
                            800);
                } else { // error
                    ReusableUtil.updateStatusTextView(message, getString(R.string.ble_move_to_correct), Color.RED,
                            200);
                }
            }

            @Override
            public void onProgressing(MoveResult result) {
                // A press start hides and stops the pulsing circle and shows the centre print;
                // starting its animation sets off the scan-then-verify chain.
                if (result == MoveResult.PushDownStart) {
                    show_circle = false;
                    signalcircle.setVisibility(View.INVISIBLE);
                    signalcircle.clearAnimation();
                    centerfinger.setVisibility(View.VISIBLE);
                    verifingAnim.start();
                } else if (result == MoveResult.WrongNumber){
                    show_circle=true;
                    // After a wrong number, the view is reset after 1000 ms. The circle and prompt
                    // come back only if no new press has cleared show_circle by then.
                    final Handler handle=new Handler();
                    handle.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            gridnum_view.reset();
                            if(show_circle){
                                signalcircle.setVisibility(View.VISIBLE);
                                title_message.setTextSize(20);
                                title_message.setText(R.string.ble_put_finger_in_the_circle);
                                signalcircle.startAnimation(am);
                            }
                        }
                    }, 1000);
                } else{
                    // Any other progress result puts the screen straight back to idle and stops
                    // the press and scan animations mid-way.
                    show_circle=true;
                    signalcircle.setVisibility(View.VISIBLE);
                    title_message.setTextSize(20);
                    title_message.setText(R.string.ble_put_finger_in_the_circle);
                    signalcircle.startAnimation(am);
                    verifingAnim.stop();
                    scanimageview.setBackgroundDrawable(null);
                    scanimageview.stopAnimation();
                    centerfinger.setVisibility(View.INVISIBLE);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is handled here, and it goes back to the previous page.
        if (v != null) {
            if (v == cancel_btn) {
                SwitchPage.switchPage(activity, Page.CancelBack);
            }
        }
    }
}
