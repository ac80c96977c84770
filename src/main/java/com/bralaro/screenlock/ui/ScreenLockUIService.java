/*
 * Service whose every start command shows the shared lock overlay when none is up, or otherwise
 * only resets its grant flag; binding returns null.
 */
package com.bralaro.screenlock.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenLockUIService extends Service {

	private ScreenLockUI ui = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(ui==null)
			ui = ScreenLockUI.getInstance();
		if(!ui.hasUI())
			ui.showScreenLockView(this);
		else
			ui.reset();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
