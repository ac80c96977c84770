// Stand-in for the Samsung SDK's exception for a device without the SDK's support.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
