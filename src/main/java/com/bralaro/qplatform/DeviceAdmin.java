/*
 * Handles device-admin state changes. On enable, it sends an intent with the enable action through
 * the shared broadcast handler to its observers and shows a toast. On disable, it opens the
 * QAlertDialog activity in a new task and shows a different toast.
 */
package com.bralaro.qplatform;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import utils.ReusableUtil;

public class DeviceAdmin extends DeviceAdminReceiver {

    void showToast(Context context, String msg) {
    }

    
    @Override
    public void onEnabled(Context context, Intent intent) {
    		
    		 Intent invokeDeviceSecurity = new Intent();
    		 invokeDeviceSecurity.setAction(QConfig.QAction.ACTION_ENABLE_DEVICE_ADMIN);
    		 BroadcastReceiveHandler.getInstance().notifyAll(invokeDeviceSecurity);    
    	
    		ReusableUtil.ToastAlways(context, context.getString(R.string.full_security));
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
    		// Returning null gives the user no warning text when asking to disable the admin.
    		return null;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
    	
    		Intent disable_dpm_nextRun = new Intent();
    		ComponentName comp = new ComponentName(context, QAlertDialog.class);
    		disable_dpm_nextRun.setComponent(comp);
    		disable_dpm_nextRun.setFlags((1 << 28) | (1 << 29));//FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP
    		context.startActivity(disable_dpm_nextRun);
    		ReusableUtil.ToastAlways(context, context.getString(R.string.partial_security));
    }
}
