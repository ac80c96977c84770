// Stand-in for the Samsung Pass SDK entry class: a device that has the fingerprint feature.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    /** The feature SamsungFingerprintManager asks about. */
    public static final int DEVICE_FINGERPRINT = 0;

    private boolean initialized = false;

    public Spass() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int feature) {
        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }
        return feature == DEVICE_FINGERPRINT;
    }
}
