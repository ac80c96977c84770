/*
 * Runs facial enrolment: eight good face captures from EnrolFacialControl are collected and shown
 * as thumbnails, and after the eighth the account is updated, ACTION_FACIAL_ENROLL_SUCCESS is
 * broadcast and the page is left. setListner moves control events onto the UI thread: an
 * eye-coordinate event plays the verifying animation, a good enrolment queues the success
 * animation whose end stores the thumbnail and calls checkfornext, and any other progress event
 * shows an error and restarts capture. checkfornext either finishes or calls startAuthorize again,
 * so capture runs as a loop of one attempt at a time. Pausing stops capture, resuming re-enters
 * checkfornext, and onDestroyView cancels a pending finish.
 */
package com.bralaro.ui.enrol;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.control.enrol.EnrolFacialControl;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.BralaRoAnimDrawable;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;

import java.util.ArrayList;

import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;
import utils.SwitchPage;

public class EnrolFacial extends EnrolFragment
{
    //======================================================
    //                  Constant Definitions
    //======================================================
    public static final String  FRAGMENT_TAG = EnrolFacial.class.getSimpleName();

    //======================================================
    //                  Variable Definitions
    //======================================================
    private ImageView                       anim_verifing;
    private ImageView                       anim_result;

    private TextView                        statusTextView;

    private BralaRoAnimDrawable             verifingAnim;
    private boolean                         isEnrollmentSuccess = false;


    /**
     * Equals the number of thumbnail views added in onCreateView; progressCount indexes that list,
     * so it only takes values 0 to 7 while still being used as an index.
     */
    private final int                       MAX_COUNT = 8;
    private int                             progressCount = 0;
    private ArrayList<ImageView>            bioEnrollImageViewLists;

    /**
     * Used only for the delayed finish; onDestroyView empties its queue so that finish cannot run
     * after the view is gone.
     */
    private Handler                         handler = new Handler();
    private View                            rootView;
    /**
     * isVerifing is true while the verifying animation plays, and isShowingResult is true from a
     * good capture until checkfornext; while either is set, EyeCoordinate events do not restart
     * the animation.
     */
    private boolean                         isVerifing = false;
    private boolean                         isShowingResult = false;
    /**
     * Set when onPause stops capture, so the next onResume knows to resume the loop through
     * checkfornext.
     */
    private boolean                         isFacialStop = false;
    private EnrolFacialControl              control;

    //======================================================
    //              Constructor Function Definitions
    //======================================================
    public EnrolFacial() { super(); }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ReusableUtil.Log(FRAGMENT_TAG, "onCreate");

        super.onCreate(savedInstanceState);
    }

    protected void cancel_btn_click() {
        SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.enrol_facial, container,
                false);

        bioEnrollImageViewLists = new ArrayList<ImageView>();

        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_1));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_2));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_3));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_4));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_5));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_6));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_7));
        bioEnrollImageViewLists.add((ImageView) rootView
                .findViewById(R.enrol_facial.bio_enroll_face_icon_8));


        anim_verifing = (ImageView) rootView.findViewById(R.enrol_facial.anim_verifing);
        anim_result = (ImageView) rootView.findViewById(R.enrol_facial.result);
        statusTextView = (TextView) rootView.findViewById(R.enrol_facial.statusTextView);

        ImageButton cancelbtn= (ImageButton)rootView.findViewById(R.enrol_facial.cancelbtn);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel_btn_click();
            }
        });

        DrawableCameraSurfaceView cameraSurfaceView = (DrawableCameraSurfaceView)rootView.findViewById(R.enrol_facial.CameraSurfaceView);

        // When the verifying animation ends it hides its view and clears isVerifing, which lets
        // the next EyeCoordinate event start it again.
        verifingAnim = new BralaRoAnimDrawable((AnimationDrawable) anim_verifing.getDrawable())
        {
            public void onAnimationFinish()
            {
                isVerifing = false;
                anim_verifing.setVisibility(View.INVISIBLE);
            }
        };

        control = new EnrolFacialControl(getActivity(), cameraSurfaceView);
        setListner();

        return rootView;
    }

    private void success_anim(final Bitmap bitmap) {
        // Raised before the result animation is handed to verifingAnim, so eye events arriving
        // during the success sequence are ignored until checkfornext clears it.
        isShowingResult = true;
        anim_result.setImageResource(R.anim.anim_facial_success);
        verifingAnim.addNextAnimation(anim_result, new BralaRoAnimDrawable((AnimationDrawable) anim_result.getDrawable()) {

            @Override
            public void onAnimationFinish() {
                // The thumbnail is filled before the increment; for example the first success
                // fills view 0 and leaves progressCount at 1, and the eighth fills view 7 and
                // leaves it at 8.
                control.updateImageView(bioEnrollImageViewLists.get(progressCount), bitmap);

                progressCount++;
                anim_result.setVisibility(View.INVISIBLE);
                checkfornext();
            }
        });

        ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.good_enrollment), Color.GREEN, 1000);
    }

    private void fail_anim() {
        anim_result.setImageResource(R.anim.anim_facial_fail);
        anim_result.setVisibility(View.VISIBLE);
        // Unlike the success animation, the fail animation is started directly rather than handed
        // to verifingAnim.
        BralaRoAnimDrawable anim = new BralaRoAnimDrawable((AnimationDrawable) anim_result.getDrawable()) {
            @Override
            public void onAnimationFinish() {
                anim_result.setVisibility(View.INVISIBLE);
            }
        };
        anim.start();

        // A new attempt starts at once while the fail animation is still playing, and
        // progressCount is untouched, so a failed attempt costs no progress.
        startAuthorize();
    }

    private void checkfornext() {
        isShowingResult = false;
        // Nothing happens unless the fragment is resumed and visible; a result that finishes while
        // paused is picked up when onResume calls this again because isFacialStop is set.
        if (this.isResumed() && this.isVisible()) {
            ReusableUtil.Log(FRAGMENT_TAG, "progressCount = " + progressCount);
            // At 8 the finish runs after 500 ms; below 8 another attempt starts, for example after
            // the fifth success progressCount is 5 and capture restarts.
            if (progressCount == MAX_COUNT) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The account update runs before the broadcast and the page switch.
                        control.updateAccountInfo(control.getAccountID());

                        Intent intent = new Intent("ACTION_FACIAL_ENROLL_SUCCESS");
                        BroadcastReceiveHandler.getInstance().notifyAll(intent);
                        isEnrollmentSuccess = true;
                        SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
                    }
                }, 500);
            } else {
                startAuthorize();
            }
        }
    }

    private void setListner() {
        control.setControlListener(new ControlListener() {
            @Override
            public void onInit(QEvent Status, Object... object) {
            }

            @Override
            public void onProgress(final QEvent reason, final Object... object) {
                ReusableUtil.Log(FRAGMENT_TAG, "reason = " + reason);
                // All view changes for an event are posted with runOnUiThread, which runs them on
                // the activity's main thread; this needs getActivity to be non-null when the event
                // arrives.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == QEvent.EyeCoordinate) {
                            if (!isVerifing && !isShowingResult) {
                                isVerifing = true;
                                anim_verifing.setVisibility(View.VISIBLE);
                                verifingAnim.start();
                            }
                        } else if (reason == QEvent.GoodEnrollment) {
                            // A GoodEnrollment event is expected to carry the captured Bitmap as
                            // its third argument, object[2].
                            success_anim((Bitmap) object[2]);
                        } else {
                            // Each listed failure gets its own red message; any other reason that
                            // reaches this branch still ends in fail_anim and a new attempt.
                            if (reason == QEvent.BadEnrollment) {
                                ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.bad_enrollment), Color.RED, 1000);
                            } else if (reason == QEvent.Facial_IO_Error) {
                                ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.io_error), Color.RED, 1000);
                            } else if (reason == QEvent.Timeout_Fail) {
                                ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.timeout), Color.RED, 1000);
                            } else if (reason == QEvent.Voice_IO_Error) {
                                ReusableUtil.updateStatusTextView(statusTextView, getString(R.string.io_error), Color.RED, 1000);
                            }
                            fail_anim();
                        }
                    }
                });
            }

            @Override
            public void onFinish(QEvent Result, Object... object) {

            }
        });
    }

    @Override
    public void onPause() {
        isFacialStop = true;
        control.stopAuthorize();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Only a resume that follows a pause calls checkfornext; on the first resume capture waits
        // for startAuthorize from the pager.
        if (isFacialStop) {
            checkfornext();
        }
        isFacialStop = false;

        super.onResume();
    }

    private synchronized void recycleBitmap() {
        for (ImageView imageView : bioEnrollImageViewLists) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            ReusableUtil.RecycleBitmap(bitmap);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clearing the handler queue stops a pending 500 ms finish from switching pages after the
        // view is destroyed; capture is then stopped as in onPause.
        handler.removeCallbacksAndMessages(null);
        control.stopAuthorize();
    }

    /**
     * EnrolFacialMain calls this when its pager selects position 1; within this class,
     * checkfornext and fail_anim call it to start each next attempt.
     */
    public void startAuthorize() {
        ReusableUtil.Log(FRAGMENT_TAG, "startAuthorize");
        control.startAuthorize();
    }
}
