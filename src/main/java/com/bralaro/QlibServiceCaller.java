/*
 * Provides one lazily created ServiceCallerBase through getInstance, and its constructor turns the
 * dialog display off.
 */
package com.bralaro;

import com.bralaro.webservcie.ServiceCallerBase;

public class QlibServiceCaller extends ServiceCallerBase 
{
	private String TAG = QlibServiceCaller.class.getSimpleName();
	private static ServiceCallerBase me;

    public QlibServiceCaller()
    {
    	setShowDialog(false);
	}
	
    public static ServiceCallerBase getInstance()
	{
		if(me == null)
		{
			me = new QlibServiceCaller();
		}
		
		return me;
	}
}
