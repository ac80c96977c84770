/*
 * Lazily creates and returns one shared ServiceCallerBase that keeps the base default of showing a
 * wait dialog for each request.
 */
package com.bralaro.webservcie;

public class ServiceCaller extends ServiceCallerBase {
    private static ServiceCallerBase me = null;
    private static final String TAG = ServiceCaller.class.getSimpleName();

    public static ServiceCallerBase getInstance() {
        if (me == null)
            me = new ServiceCaller();
        return me;
    }


}
