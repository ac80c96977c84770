package com.bralaro.ui.enrol;

import android.support.v4.app.Fragment;

/**
 * Base of the enrolment pages that SwitchPage and the enrol pagers show.
 */
public abstract class EnrolFragment extends Fragment {
}
