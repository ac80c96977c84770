package com.bralaro;

import android.content.Intent;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.ui.enrol.EnrolVoice;

/**
 * The voice enrolment page as QLibVoiceEnrolActivity shows it for an SDK command. Cancel ends the
 * command with ACTION_CANCEL, since that host has no page to go back to.
 */
public class QLibEnrolVoice extends EnrolVoice {

	@Override
	protected void cancel_btn_click() {
		BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_CANCEL"));
	}
}
