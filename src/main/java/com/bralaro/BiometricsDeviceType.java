/*
 * Kinds of biometric device; None marks requests not bound to any device.
 */
package com.bralaro;

public enum BiometricsDeviceType {
    Fingerprint, Face, Voice, IRIS,Passcode, None
}
