/*
 * Shows the first page of the facial-enrolment pager, which EnrolFacialMain places at position 0.
 * The only control wired up here is a cancel button. Moving on to capture happens by swiping the
 * pager, which starts EnrolFacial when position 1 is selected.
 */
package com.bralaro.ui.enrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralaro.qplatform.R;

import utils.SwitchPage;

public class EnrolFacialWelcome extends EnrolFragment
{
    //======================================================
    //                  Constant Definitions
    //======================================================
    public static final String              FRAGMENT_TAG = EnrolFacialWelcome.class.getSimpleName();
    //======================================================
    //                  Variable Definitions
    //======================================================
    private View                            rootView;
    private SwitchPage                      switchPage;

    //======================================================
    //              Constructor Function Definitions
    //======================================================
    public EnrolFacialWelcome() { super(); }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        switchPage = new SwitchPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.enrol_facial_welcome, container, false);

        ImageButton cancelbtn= (ImageButton)rootView.findViewById(R.enrol_facial_welcome.cancelbtn);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel uses SwitchPage's CancelBack page, the same exit EnrolFacial takes on
                // cancel and after a finished enrolment.
                SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
            }
        });

        return rootView;
    }
}
