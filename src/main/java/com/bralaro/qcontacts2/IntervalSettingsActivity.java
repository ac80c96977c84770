/*
 * Exists only to host the sync-interval chooser; the dialog finishes this activity on pick, cancel
 * or dismiss.
 */
package com.bralaro.qcontacts2;

import android.app.Activity;
import android.os.Bundle;

public class IntervalSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QContactUtil.showSetSyncIntervalDialog(this);
	}
}
