/*
 * Event codes passed with ControlListener callbacks, grouped by feature: facial, fingerprint,
 * enrollment, authorization, voice and BioPass.
 */
package utils;

public enum QEvent {
    Init_Success,
    Facial_No_Template,
    Facial_IO_Error,
    Facial_No_Purchased,
    Fingerprint_No_Template,
    Fingerprint_Not_Yours,
    Fingerprint_No_Permission,

    //Enroll
    Enroll,
    Enrolling,
    FingerUp,
    FingerDown,
    Verifying,
    //EnrollFeedback
    GoodEnrollment,
    BadEnrollment,
    Cancel,

    //Auth
    Auth_Fail, Timeout_Fail, Auth_Success,

    // Fingerprint
    onFingerOff, beforeIOStarts, onEnrolCompleted, onFingerOn, onFingerPresent, onForbid,
    onGoodSwipe, onGrant, onIOCompleted, onIOError, onProcessing, onQuestionSwipe,
    onStartAuthorizing, onStartEnrolling, onStopAuthorizing, onStopEnrolling,

    Init_Fail,

    //Voice
    isEmpty, UNKNOW_ERROR, FeatureDisabled, NoTemplate, onCurrentVolume,
    EnrollFail, EnrollSuccess, EyeCoordinate, Voice_IO_Error, AudioTooShort,

    //BioPass
    InitFailLoginByAccountFirst, NoDeviceConnected, onScanQBioPassDevice,
    /**
     * This is the last constant. Inserting a constant anywhere above shifts the ordinals of every
     * constant after it.
     */
    Init_NotYetFound, onScanTimeOut;

}
