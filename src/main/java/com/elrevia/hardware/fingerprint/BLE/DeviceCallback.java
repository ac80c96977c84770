/*
 * Watches Bluetooth adapter state through a broadcast receiver and passes on and off transitions
 * to its listeners. register() adds the listener and registers the receiver for state-change
 * broadcasts; unregister() removes only the receiver. On STATE_ON or STATE_OFF, notify() sends
 * onEnable or onDisable to the listeners on a separate thread. The turning-on and turning-off
 * states are only logged.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class DeviceCallback extends ConcreteSubject
{


    public void register(Context context,StatusListener listener)
    {
		addListener(listener);

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(statusBroadcastReceiver, intentFilter);
    }
    public void unregister(Context context)
    {
		// Unregistering a receiver that is not registered throws on Android; the exception is
		// logged and ignored, so unregister can be called more than once.
		try
		{
			context.unregisterReceiver(statusBroadcastReceiver);
		} catch (Exception e)
		{
			Util.LOG("" + e.getLocalizedMessage());
		}
    }



    private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // ERROR is the fallback when the intent lacks the state extra; it matches no case,
                // so nothing is sent.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState)
                {
                    case BluetoothAdapter.STATE_TURNING_ON:
			            Util.LOG("STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
			            Util.LOG("STATE_ON");
			            DeviceCallback.this.notify(StatusListener.Listener.onEnable);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
			            Util.LOG("STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_OFF:
			            Util.LOG("STATE_OFF");
			            DeviceCallback.this.notify(StatusListener.Listener.onDisable);
                        break;
                }
            }
        }
    };
}
