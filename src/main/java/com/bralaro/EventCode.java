/*
 * Event kinds; DeviceListener acts only on DeviceAttached and DeviceDetached and ignores the rest.
 */
package com.bralaro;

public enum EventCode {
    FingerOn,
    FingerOff,
    FingerPresent,
    DeviceSampling,
    FingerGoodSwipe,
    FingerQuestionedSwipe,
    DeviceGranted,
    DeviceDenied,
    DeviceAttached,
    DeviceDetached,
    Progress,
    FaceDetected
}
