/*
 * Finds a method declared on an object's class by reflection and posts its invocation to a
 * Handler's thread. Failures in the lookup or in the call are logged, not thrown.
 */
package com.elrevia.software.concurrent;

import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public final class Helper {
    public static void runJobOnMainThread(Handler handler, final Object object, final String method, final Class[] arguments_types, final Object... args) {
        try {
            // getDeclaredMethod sees only methods declared on the object's own class, not
            // inherited ones, and arguments_types must match the parameter types exactly.
            final Method m = object.getClass().getDeclaredMethod(method, arguments_types);
            // Listeners are often anonymous classes of other packages, which are not public.
            m.setAccessible(true);
            // The lookup happens on the caller's thread, but the invocation runs later on the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        m.invoke(object, args);
                    } catch (Exception e) {
                        Log.i("debuglog", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.i("debuglog", e.getMessage(), e);
        }
    }

}
