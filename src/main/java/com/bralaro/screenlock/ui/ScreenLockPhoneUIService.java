/*
 * Shows the in-call lock overlay on the first start and resets the existing one on each later
 * start while it is up.
 */
package com.bralaro.screenlock.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenLockPhoneUIService extends Service {
	private ScreenLockPhoneUI ui=null;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(ui==null){
			ui=ScreenLockPhoneUI.getInstance();
		}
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
