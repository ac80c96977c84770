/*
 * Shows the fingerprint settings screen, where the user starts another fingerprint enrolment or
 * deletes all of them, and keeps the title and buttons in step with the device state. Every
 * refresh goes through updateEnrolButttonText, which asks ReusableUtil.GetDeviceStatusMsg about
 * the device using the checkDeviceType flags. A non-empty message replaces the title in red and
 * disables both buttons; an empty one restores the title and shows the enrolled count out of 5.
 * Refreshes run when the view is built, on each resume, after a delete, and on USB attach, detach
 * or permission broadcasts, which arrive only between onResume's register and onPause's
 * unregister.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralaro.control.enrol.EnrolBralaRoFignerprintSettingControl;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.elrevia.hardware.DeviceType;
import com.elrevia.software.patterns.Observer;

import utils.ReusableUtil;
import utils.SwitchPage;

public class EnrolBralaRoFignerprintSettings extends Fragment implements Observer
{
    //======================================================
    //                  Constant Definitions
    //======================================================
    private static final int                SamsungS5Only = 2;
    public static final String              FRAGMENT_TAG = EnrolBralaRoFignerprintSettings.class.getSimpleName();

    //======================================================
    //                  Variable Definitions
    //======================================================
    private EnrolBralaRoFignerprintSettingControl      control;
    private Button                          enrollNowButton;
    private Button                          deleteAllButton;
    private TextView                        label_fingerprint;
    /**
     * Holds whatever getActivity returns at construction; onCreate assigns it again once the
     * fragment is attached, and the enrol button's non-Q360 branch reads it.
     */
    private Activity                        activity = getActivity();
    /**
     * Title text, colours and pixel size are captured from the freshly inflated layout, so the
     * no-error branch of updateEnrolButttonText can restore exactly what the error branch
     * overwrote.
     */
    private String                          srcTitleString;
    private ColorStateList                  srcTitleColor;
    private float                           srcTitleSize;
    /**
     * Button label without any count suffix; each refresh appends "(n/5)" to this base rather than
     * to the current text, so suffixes never pile up.
     */
    private String                          srcEnrollNowButtonString;
    private View                            rootView;
    private boolean                         isEnrolAgain = false;
    private AlertDialog                     dialog = null;
    private int                             selectFingerEnrol = -1;
    private int                             checkDeviceType;

    /**
     * Takes effect only if called before onCreateView, because that is where isEnrolAgain is read
     * to decide whether to open the enrol-one-finger dialog.
     */
    public void init(boolean isEnrolAgain) {
        this.isEnrolAgain = isEnrolAgain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ReusableUtil.Log(FRAGMENT_TAG, "onCreate");

        activity = getActivity();

        control = new EnrolBralaRoFignerprintSettingControl(getActivity());
        // Bitmask of four flags, ATTACH, PERMISSION, SN and SUPPORT_OTG, OR-ed together and passed
        // to GetDeviceStatusMsg on every refresh.
        checkDeviceType = QConfig.CheckDeviceType.ATTACH |  QConfig.CheckDeviceType.PERMISSION |   QConfig.CheckDeviceType.SN |  QConfig.CheckDeviceType.SUPPORT_OTG;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView");

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.enrol_fignerq_fingerprint_settings, container, false);
        label_fingerprint = ((TextView)rootView.findViewById(R.enrol_fignerq_fingerprint_settings.label_fingerprint));
        srcTitleString = (String) label_fingerprint.getText();
        srcTitleColor = label_fingerprint.getTextColors();
        srcTitleSize = label_fingerprint.getTextSize();
        enrollNowButton = ((Button)rootView.findViewById(R.enrol_fignerq_fingerprint_settings.enroll_now));
        enrollNowButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                QDeviceManager qDeviceMgt = QDeviceManager.getInstance(getActivity());
                // Q360 devices go to the touch fingerprint page; all other device types go to the
                // BralaRo page.
                if(qDeviceMgt.getDeviceType() == DeviceType.Q360) {
                    SwitchPage.switchPage(getActivity(), SwitchPage.Page.EnrolTouchFingerprint);
                } else {
                    SwitchPage.switchPage(activity, SwitchPage.Page.EnrolBralaRoFingerprint);
                }
            }
        });

        deleteAllButton = (Button)rootView.findViewById(R.enrol_fignerq_fingerprint_settings.delete_all);
        deleteAllButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                control.deleteFignerprint();
                // Refreshing straight after the delete makes the count suffix and the enrol
                // button's enabled state follow the control's new enrolled length.
                updateEnrolButttonText();
            }
        });

        ImageButton cancelbtn= (ImageButton) rootView.findViewById(R.enrol_fignerq_fingerprint_settings.cancelbtn);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
            }
        });

        if (isEnrolAgain && selectFingerEnrol != SamsungS5Only) {
            control.showEnrolOneFingerDialog(getActivity());
        }

        // Read before the first updateEnrolButttonText call, which appends the count; reading it
        // afterwards would bake a "(n/5)" into the base label.
        srcEnrollNowButtonString = enrollNowButton.getText().toString();

        updateEnrolButttonText();
        return rootView;
    }

    protected void updateEnrolButttonText(){
        String errorMsg = ReusableUtil.GetDeviceStatusMsg(getActivity(), checkDeviceType, null);

        // An empty message means no problem was reported and the normal state is restored; any
        // text at all is treated as an error and shown in place of the title.
        if(!errorMsg.isEmpty()){
            label_fingerprint.setText(errorMsg);
            label_fingerprint.setTextColor(Color.RED);
            // Error text is drawn at two thirds of the original size, in pixels to match
            // getTextSize; for example a 36 px title becomes 24 px, and the else branch puts 36
            // back.
            label_fingerprint.setTextSize(TypedValue.COMPLEX_UNIT_PX , (float) (srcTitleSize/1.5));
            enrollNowButton.setClickable(false);
            enrollNowButton.setEnabled(false);
            deleteAllButton.setClickable(false);
            deleteAllButton.setEnabled(false);
            // In the error state the control is not asked for a count, so the label always ends in
            // "(0/5)".
            enrollNowButton.setText(srcEnrollNowButtonString + "(0/5)");
        }else {
            label_fingerprint.setText(srcTitleString);
            label_fingerprint.setTextColor(srcTitleColor);
            label_fingerprint.setTextSize(TypedValue.COMPLEX_UNIT_PX , srcTitleSize);
            enrollNowButton.setClickable(true);
            enrollNowButton.setEnabled(true);
            deleteAllButton.setClickable(true);
            deleteAllButton.setEnabled(true);
            // For example, with 3 fingers enrolled the label becomes the base text plus "(3/5)"
            // and enrol stays enabled; at 5 only the enrol button is disabled while Delete All
            // stays usable.
            int length =  control.getEnrolledFingerLength();
            enrollNowButton.setText(srcEnrollNowButtonString + "(" + length + "/5)");
            if (length == 5 ){
                enrollNowButton.setEnabled(false);
            }
            else {
                enrollNowButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ReusableUtil.Log(FRAGMENT_TAG, "onResume");

        // This refresh covers any USB change that happened while paused, since broadcasts only
        // reach update after the register call below.
        updateEnrolButttonText();

        BroadcastReceiveHandler.getInstance().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ReusableUtil.Log(FRAGMENT_TAG, "onPause");

        BroadcastReceiveHandler.getInstance().unregister(this);
    }

    @Override
    public void update(Object data) {
        // Expects every notification to be an Intent with a non-null action; the three handled
        // actions all just re-run the device check, and any other action is ignored.
        Intent intent = (Intent) data;
        String action = intent.getAction();
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            updateEnrolButttonText();
        }else if(action.equals("ACTION_GOT_PERMISSION")) {
            updateEnrolButttonText();
        }else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            updateEnrolButttonText();
        }
    }
}
