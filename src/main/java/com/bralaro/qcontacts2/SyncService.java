package com.bralaro.qcontacts2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the SyncAdapter of the authority QContactUtil.ACCOUNT_TYPE.
 */
public class SyncService extends Service {
	private SyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
