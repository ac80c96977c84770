/*
 * Android Service with an empty onCreate whose onBind returns null, so clients cannot bind to it.
 */
package com.bralaro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BLEService extends Service {
    public BLEService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
