/*
 * Declares the operations a fingerprint scanner exposes: identity and firmware update, enrolment
 * and authorization reported through EventListener, files and flash stored on the device, key
 * pairs and encryption, TOTP codes and uploaded seeds, and power control. Long operations report
 * through the nested callback interfaces, and authorize also returns an enumErrorCode.
 */
package com.elrevia.hardware;

import android.graphics.Bitmap;

import java.security.Key;
import java.security.KeyPair;

public interface IFingerprintDevice {
    DeviceType getDeviceType();

    String getFirmwareVersion();

    void updateFirmware(byte[] byteArray, UpdateFirmwareEvent event);

    byte[] getSeed(int key);

    int[] getEnrolledFingerNo(Object... args);

    /**
     * Enroll a fingerprint
     *
     * @param passingGrade        取 1 -- 5 為佳
     */
    boolean enrol(String userId, int fingerNo, int passingGrade, EventListener eventListener);

    /**
     * Authorize the fingerprint
     */
    enumErrorCode authorize(EventListener eventListener);

    /**
     * Ten zero-based finger indices, 0 to 9, for the fingerNo parameters.
     */
    int Finger1 = 0;
    int Finger2 = 1;
    int Finger3 = 2;
    int Finger4 = 3;
    int Finger5 = 4;
    int Finger6 = 5;
    int Finger7 = 6;
    int Finger8 = 7;
    int Finger9 = 8;
    int Finger10 = 9;

    int FAKE_FINGER_UP = 1;

    boolean delFile(String fileName);

    byte[] readFile(String fileName);

    boolean writeFile(String fileName, byte[] content);

    boolean exists(String fileName);

    KeyPair getDefaultKey();

    boolean updateDefaultKey(KeyPair keyPair);

    byte[] encrypt(Key key, byte[] data) throws Exception;

    byte[] decrypt(Key key, byte[] data) throws Exception;

    String generateTOTP(int index, long timeInMillis);

    Integer[] getUploadedSeeds();

    boolean removeUploadedSeed(int... uploadedIdepartments);

    boolean addUploadedSeed(int... uploadedIdepartments);

    void triggerSensorToScan();

    boolean powerControl(PowerStatus powerStatus, short delayTimeBetweenStatusInMilliSecond);

    boolean setSerialNumber(String serialNumber);

    String getSerialNumber();

    String getDeviceId();

    boolean setDeviceId(String deviceId);

    /**
     * 一般情況：只要傳 fingerNo 即可，回傳是否刪除成功
     */
    boolean unregister(int fingerNo, Object... param);

    KeyPair getKeyPair(int keyNo);

    void release();

    int writeFlash(int offsetAddressFromHigh, byte[] buffer, int length);

    int readFlash(int offsetAddressFromHigh, byte[] buffer, int length);

    int getExternalBatteryVoltage();

    /**
     * Receives percentage progress during updateFirmware, then onSucceed or onError with one of
     * three reasons.
     */
    interface UpdateFirmwareEvent {
        void onProgress(int progressInPercentage);
        void onSucceed();
        void onError(enumReason reason);

        enum enumReason {
            InvalidFormat,
            ConnectionBroken,
            Exception;
        }
    }

    /**
     * Lifecycle callbacks for enrol and authorize: start/stop, finger presence, per-swipe results
     * with the captured image, and IO completion or error.
     */
    interface EventListener {
        void onStartEnrolling();
        void onStopEnrolling();
        void onEnrolCompleted();

        void onStartAuthorizing();
        void onStopAuthorizing();

        void beforeIOStarts();

        void onFingerPresent();
        void onFingerOn(Bitmap fpImage);
        void onFingerOff();

        void onQuestionSwipe(Bitmap fpImage, int retry, int guessingFingerNo, long elapsedTime);
        void onProcessing();

        void onForbid(Bitmap fpImage, int retry, int forbidType, long forbidDuration, int guessingFingerNo);

        void onGoodSwipe(Bitmap fpImage, int swipeIndex, int fingerNo, int score, long durationInThousandSecond);
        void onGrant(Bitmap fpImage, int retry, int fingerNo, int score, long dateOfToday, int department, String seed);

        void onIOCompleted();

        void onIOError(int errorCode);
    }

    /**
     * Result of authorize; SUCCEED is the only success value.
     */
    enum enumErrorCode {
        SUCCEED, NO_TEMPLATE, FAILED_TO_OPEN_DEVICE, UNKNOWN_ERROR, LICENSE_INVALID;
    }

    enum PowerStatus {
        Idle,
        Resume,
        Sleep;
    }
}
