/*
 * Inserts BiometricsDeviceType.None, DeviceModel.None and the package name right after the command
 * type and command, ahead of any pushed argument, then submits the request to ThreadPool.
 */
package com.bralaro;

import android.content.Context;

import java.util.concurrent.Future;

public class SocialNetworkFactory {
    public static Future<Variable> queueRequest(Context context, Variable in, ServiceClient serviceCilent) {
        Variable.insert(2, in, BiometricsDeviceType.None);
        Variable.insert(3, in, DeviceModel.None);
        Variable.insert(4, in, context.getPackageName());
        Future<Variable> task = ThreadPool.submit(new SocialNetworkRequest(in, serviceCilent), in);
        return task;
    }
}
