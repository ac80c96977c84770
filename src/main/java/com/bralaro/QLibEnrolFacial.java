package com.bralaro;

import android.content.Intent;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.ui.enrol.EnrolFacial;

/**
 * The face capture page as QLibFacialEnrolActivity shows it for an SDK command. No pager selects
 * the page there, so capture starts when it first resumes (EnrolFacial restarts it after a pause).
 * Cancel ends the command with ACTION_CANCEL.
 */
public class QLibEnrolFacial extends EnrolFacial {
	private boolean started = false;

	@Override
	public void onResume() {
		super.onResume();
		if (!started) {
			started = true;
			startAuthorize();
		}
	}

	@Override
	protected void cancel_btn_click() {
		BroadcastReceiveHandler.getInstance().notifyAll(new Intent("ACTION_CANCEL"));
	}
}
