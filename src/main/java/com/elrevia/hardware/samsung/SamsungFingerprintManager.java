/*
 * Wraps the SpassFingerprint SDK in one shared instance with its own listener interfaces and
 * status enums. getInstance builds that instance from the first Context it receives, and
 * releaseDevice drops it so the next call builds a fresh one. The outcome of initialize is cached
 * for the life of the instance. Every identify or register call first cancels any identify in
 * progress, then adapts the caller's listener to the SDK listener. On finish, that adapter turns
 * the raw event code into an IdentifyStatus and its name.
 */
package com.elrevia.hardware.samsung;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public class SamsungFingerprintManager {

    private SpassFingerprint fingerprint = null;
    private Context context = null;
    private Spass spass = null;
    /**
     * Static shared instance; releaseDevice sets it back to null.
     */
    private static SamsungFingerprintManager me = null;

    /**
     * null means initialize has not run yet. After the first call it holds that outcome, so a
     * failure is not retried on this instance.
     */
    private InitStatus currentInitStatus = null;

    private SamsungFingerprintManager(Context context) {
        this.context = context;

        this.fingerprint = new SpassFingerprint(context);
        this.spass = new Spass();
        this.currentInitStatus = null;
    }

    /**
     * The first Context wins; later calls return the same instance even when they pass a different
     * context.
     */
    public static SamsungFingerprintManager getInstance(Context context) {
        if (me == null) {
            me = new SamsungFingerprintManager(context);
        }

        return me;
    }

    /**
     * Example: if the first call throws SsdkUnsupportedException, SDK_UNSUPPORTED is returned now
     * and on every later call, and spass.initialize is not called again.
     */
    public InitStatus initialize() {
        if (currentInitStatus != null) {
            return currentInitStatus;
        }
        try {
            spass.initialize(context);
            currentInitStatus = InitStatus.SUCCESS;
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            currentInitStatus = InitStatus.SDK_UNSUPPORTED;
        } catch (Exception e) {
            e.printStackTrace();
            currentInitStatus = InitStatus.UNKNOWN_ERROR;
        }
        return currentInitStatus;
    }

    public boolean isFeatureEnabled() {
        return spass.isFeatureEnabled(0);
    }

    public boolean hasRegisteredFinger() {
        return fingerprint.hasRegisteredFinger();
    }

    // Maps the SDK's raw event code to an IdentifyStatus.
    private IdentifyStatus getEventStatus(int state) {
        // A code not listed below, such as 5, falls through to default and stays
        // AUTHENTIFICATION_FAILED.
        IdentifyStatus val = IdentifyStatus.AUTHENTIFICATION_FAILED;

        switch (state) {
            case 0:
                val = IdentifyStatus.AUTHENTIFICATION_SUCCESS;
                break;
            case 100:
                val = IdentifyStatus.AUTHENTIFICATION_PASSWORD_SUCCESS;
                break;
            case 4:
                val = IdentifyStatus.TIMEOUT_FAILED;
                break;
            case 7:
                val = IdentifyStatus.SENSOR_FAILED;
                break;
            case 8:
                val = IdentifyStatus.USER_CANCELLED;
                break;
            case 12:
                val = IdentifyStatus.QUALITY_FAILED;
                break;
            default:
        }
        return val;
    }

    /**
     * The returned string matches the enum constant's name for each of the seven values; a null
     * status also yields "AUTHENTIFICATION_FAILED".
     */
    private String getEventStatusName(IdentifyStatus status) {
        String val = "AUTHENTIFICATION_FAILED";

        if (status == IdentifyStatus.AUTHENTIFICATION_SUCCESS) {
            val = "AUTHENTIFICATION_SUCCESS";
        } else if (status == IdentifyStatus.AUTHENTIFICATION_PASSWORD_SUCCESS) {
            val = "AUTHENTIFICATION_PASSWORD_SUCCESS";
        } else if (status == IdentifyStatus.TIMEOUT_FAILED) {
            val = "TIMEOUT_FAILED";
        } else if (status == IdentifyStatus.SENSOR_FAILED) {
            val = "SENSOR_FAILED";
        } else if (status == IdentifyStatus.USER_CANCELLED) {
            val = "USER_CANCELLED";
        } else if (status == IdentifyStatus.QUALITY_FAILED) {
            val = "QUALITY_FAILED";
        } else if (status == IdentifyStatus.AUTHENTIFICATION_FAILED) {
            val = "AUTHENTIFICATION_FAILED";
        }

        return val;
    }

    public void startIdentifyWithDialog(Context context, final FingerprintIdentifyListener identifyListener, boolean isAlternativePasswordAvaliable) {
        // cancelIdentify swallows its own exceptions, so the new identify starts even when the
        // cancel fails.
        cancelIdentify();

        // Forwards onStarted and onReady unchanged and converts the code in onFinished. With a
        // null identifyListener the events are dropped, but identification still runs.
        SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener() {

            @Override
            public void onStarted() {
                if (identifyListener != null) {
                    identifyListener.onStarted();
                }
            }

            @Override
            public void onReady() {
                if (identifyListener != null) {
                    identifyListener.onReady();
                }
            }

            @Override
            public void onFinished(int eventStatus) {
                if (identifyListener != null) {
                    IdentifyStatus iStatus = getEventStatus(eventStatus);
                    String iStatusName = getEventStatusName(iStatus);

                    identifyListener.onFinished(iStatus, iStatusName);
                }
            }
        };

        fingerprint.startIdentifyWithDialog(context, listener, isAlternativePasswordAvaliable);
    }

    /**
     * Same adapter as startIdentifyWithDialog, but it starts identification without the SDK dialog
     * or the password option.
     */
    public void startIdentify(final FingerprintIdentifyListener identifyListener) {
        cancelIdentify();

        SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener() {

            @Override
            public void onStarted() {
                if (identifyListener != null) {
                    identifyListener.onStarted();
                }
            }

            @Override
            public void onReady() {
                if (identifyListener != null) {
                    identifyListener.onReady();
                }
            }

            @Override
            public void onFinished(int eventStatus) {
                if (identifyListener != null) {
                    IdentifyStatus iStatus = getEventStatus(eventStatus);
                    String iStatusName = getEventStatusName(iStatus);

                    identifyListener.onFinished(iStatus, iStatusName);
                }
            }
        };

        fingerprint.startIdentify(listener);
    }

    /**
     * Clears the shared instance so the next getInstance creates new SDK objects with a null init
     * status. References already held to this instance keep working.
     */
    public synchronized void releaseDevice() {
        cancelIdentify();
        me = null;
    }

    public void cancelIdentify() {
        try {
            fingerprint.cancelIdentify();
        } catch (Exception ex) {
            // Appending "" turns a null message into the text "null" before it is logged.
            Log.i("mchen", ex.getMessage() + "", ex);
        }
    }

    public void registerFinger(Context context, final FingerprintRegisterListener registerListener) {
        cancelIdentify();
        // registerListener is called without a null check, so callers must pass a non-null
        // listener.
        fingerprint.registerFinger(context, new SpassFingerprint.RegisterListener() {

            @Override
            public void onFinished() {
                registerListener.onFinished();
            }
        });
    }

    public interface FingerprintIdentifyListener {

        public void onReady();

        public void onStarted();

        /**
         * subStatus receives the name string built by getEventStatusName for eventStatus.
         */
        public void onFinished(IdentifyStatus eventStatus, String subStatus);
    }

    public interface FingerprintRegisterListener {

        public void onFinished();
    }

    public enum IdentifyStatus {

        AUTHENTIFICATION_SUCCESS, AUTHENTIFICATION_PASSWORD_SUCCESS, TIMEOUT_FAILED, SENSOR_FAILED, USER_CANCELLED, QUALITY_FAILED, AUTHENTIFICATION_FAILED
    }

    public enum InitStatus {

        SUCCESS, SDK_UNSUPPORTED, UNKNOWN_ERROR
    }
}
