/*
 * Queues a command: it inserts the device type and model into arg at indices 2 and 3, then submits
 * a Remote request to the thread pool wrapped in a NonBlockingFutureTask.
 */
package com.bralaro;

import java.util.concurrent.Future;

class RequestFactory
{
    static Future<Variable> queueRequest(
    		ISubject subject,
    		Variable arg,
    		RequestProtocol t,
    		ServiceClient serviceClient,
    		BiometricsDeviceType bioType,
    		DeviceModel deviceModel
    		)
    {
    	Variable.insert(2, arg, bioType);
    	Variable.insert(3, arg, deviceModel);
    	
        NonBlockingFutureTask retval = null;
        switch (t)
        {
            case Remote:
                retval = new NonBlockingFutureTask(
                        ThreadPool.submit(new RemoteRequest(subject, arg, serviceClient), arg)
                );
                break;
            case Local:
                // Local queues nothing, and the caller gets a null future.
                break;
        }
        return retval;
    }
}
