// Stand-in for the Samsung Pass SDK fingerprint class, acting as the phone's own sensor: a touch
// registers a finger while registerFinger waits, otherwise it is matched by a waiting identify.
package com.samsung.android.sdk.pass;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class SpassFingerprint {

    /** Statuses given to IdentifyListener.onFinished. */
    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    // One sensor per phone, shared by every instance.
    private static final Set<String> registeredFingers = new HashSet<String>();
    private static IdentifyListener identifying;
    private static RegisterListener registering;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        synchronized (SpassFingerprint.class) {
            return !registeredFingers.isEmpty();
        }
    }

    public void startIdentify(IdentifyListener listener) {
        synchronized (SpassFingerprint.class) {
            identifying = listener;
        }
        listener.onStarted();
        listener.onReady();
    }

    /** The stand-in has no dialog of its own: it identifies the same way. */
    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        startIdentify(listener);
    }

    public void cancelIdentify() {
        synchronized (SpassFingerprint.class) {
            identifying = null;
        }
    }

    /** Waits for the next touch, which becomes a registered finger. */
    public void registerFinger(Context context, RegisterListener listener) {
        synchronized (SpassFingerprint.class) {
            registering = listener;
        }
    }

    /** A finger laid on the sensor, named by the run. */
    public static void touch(String finger) {
        RegisterListener register;
        IdentifyListener identify;
        boolean known;
        synchronized (SpassFingerprint.class) {
            register = registering;
            identify = register == null ? identifying : null;
            registering = null;
            if (register != null) {
                registeredFingers.add(finger);
            } else {
                identifying = null;
            }
            known = registeredFingers.contains(finger);
        }
        if (register != null) {
            register.onFinished();
        } else if (identify != null) {
            identify.onFinished(known ? STATUS_AUTHENTIFICATION_SUCCESS : STATUS_AUTHENTIFICATION_FAILED);
        }
    }

    /** A phone with no registered finger and nothing waiting, e.g. at the start of a run. */
    public static void reset() {
        synchronized (SpassFingerprint.class) {
            registeredFingers.clear();
            identifying = null;
            registering = null;
        }
    }
}
