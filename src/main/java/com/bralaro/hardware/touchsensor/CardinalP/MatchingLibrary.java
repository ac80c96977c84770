/*
 * Declares native fingerprint enrollment and matching entry points that are implemented in two
 * shared libraries, loaded when the class is first used. enroll hands its finished template back
 * through the EnrollmentListener callback, and identify compares raw image data against a stored
 * template.
 */
package com.bralaro.hardware.touchsensor.CardinalP;

import android.content.res.AssetManager;

final public class MatchingLibrary 
{
    /**
     * The values do not follow the order of the names: Fair is 3 while General is 2.
     */
    final public static int Security_Level_Low = 1;
    final public static int Security_Level_Fair = 3;
    final public static int Security_Level_General = 2;
    final public static int Security_Level_High = 4;

    static {
        // Runs once, at class initialization, before any native method can be called.
        System.loadLibrary("csfp_core");
        System.loadLibrary("csfp_matching");
    }

    final public static native boolean init(AssetManager assetManager, String path);

    final public static native int enroll(int width, byte raw_data[], int security_level, EnrollmentListener enroll_listener);

    final public static native int identify(byte input_template[], byte raw_data[], int security_level);

    final public static native void deinit();

    static public interface EnrollmentListener
    {
        public void onFinished(byte[] template);
    }
}
