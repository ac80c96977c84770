/*
 * Lazily creates and returns one shared ServiceCallerBase whose constructor turns the wait dialog
 * off; its instance is separate from the one ServiceCaller hands out.
 */
package com.bralaro.webservcie;

public class ServiceCallerNoDialog extends ServiceCallerBase {

    private static ServiceCallerBase me;
    private String TAG = ServiceCallerNoDialog.class.getSimpleName();

    public ServiceCallerNoDialog() {
        super.setShowDialog(false);
    }


    public static ServiceCallerBase getInstance() {
        if (me == null)
            me = new ServiceCallerNoDialog();
        return me;
    }


}
