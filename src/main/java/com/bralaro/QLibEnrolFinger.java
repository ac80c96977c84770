package com.bralaro;

import android.content.Intent;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.ui.enrol.EnrolBralaRoFingerprint;

import utils.SwitchPage;

/**
 * The USB fingerprint enrolment page as QLibFingerEnrolActivity shows it for an SDK command. That
 * host has no page to go back to, so leaving the page ends the command instead: cancel with
 * ACTION_CANCEL, going back (back key, scanner detached) with ACTION_FINGER_ENROL_FAIL.
 */
public class QLibEnrolFinger extends EnrolBralaRoFingerprint {

	@Override
	protected void cancel_btn_click() {
		BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_CANCEL"));
	}

	@Override
	protected void BackToPage(SwitchPage.Page page) {
		BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_FINGER_ENROL_FAIL"));
	}
}
