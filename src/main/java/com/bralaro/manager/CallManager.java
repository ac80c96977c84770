package com.bralaro.manager;

import android.content.Context;

/**
 * One process-wide instance, made when the app starts (TransmitorActivity, WatchService), and
 * the phone-number form that Person keeps beside the numbers it was given.
 */
public class CallManager {
    /** Trailing digits compared, as Android's own caller-id matching does. */
    private static final int MIN_MATCH = 7;
    private static CallManager me = null;

    public static synchronized CallManager getInstance(Context context) {
        if (me == null) {
            me = new CallManager();
        }
        return me;
    }

    private CallManager() {
    }

    /**
     * Keeps the digits only and, of those, the last seven, so that one number written with or
     * without its country or area prefix gives the same text: "+886 912-345-678" and
     * "0912345678" both give "2345678".
     */
    public static String convertSimplifyNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits;
    }
}
