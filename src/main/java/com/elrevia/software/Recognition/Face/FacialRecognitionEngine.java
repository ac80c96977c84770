package com.elrevia.software.Recognition.Face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.velmebex.klfsdk.VelmeBexFaceSDK;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceDetectParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceDetectResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationMode;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceVerificationParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SecurityLevel;

import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_ERROR;

/**
 * Face enrolment and identification over the VelmeBex SDK. Frames come from the camera preview of
 * a DrawableCameraSurfaceView; the models are kept by ModelStorage in the app's files directory.
 * Events are delivered on the thread of the preview callbacks (the main thread) and of the timer.
 */
public class FacialRecognitionEngine {
    private static final String TAG = "FacialRecognitionEngine";
    /**
     * Frames with a detected face that make up one enrolment sample.
     */
    private static final int FRAMES_PER_SAMPLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * False when the SDK could not be activated or initialised; then nothing is enrolled or
     * identified.
     */
    private boolean isReady = false;
    private Session session;

    public FacialRecognitionEngine(Context context) {
        try {
            isReady = ModelStorage.initVelmeBex();
            String directory = context.getFilesDir().getPath();
            // The models live in this context's files directory: point the storage at it once, or
            // again when it changed, and load what is there.
            if (isReady && !(directory + "/models/").equals(ModelStorage.mModelPath)) {
                ModelStorage.setModelLocation(directory);
                isReady = reload();
            }
        } catch (LinkageError | AssertionError e) {
            // ModelStorage fails in its static initialiser, or with Assert, when the SDK refuses.
            Log.i(TAG, "VelmeBex SDK unusable: " + e, e);
            isReady = false;
        }
    }

    /**
     * Drops the models and the identification database, then loads every model file again.
     */
    private static boolean reload() {
        ModelStorage.releaseVelmeBex();
        return ModelStorage.initVelmeBex();
    }

    /**
     * @return true when no face template is enrolled at all
     */
    public boolean isEmpty() {
        return !isReady || ModelStorage.isEmpty();
    }

    public boolean hasEnrolled(String accountId) {
        return isReady && ModelStorage.hasEnrolled(accountId);
    }

    public File getTemplateFile(String accountId) {
        return new File(ModelStorage.getTemplateFilePath(accountId));
    }

    /**
     * Moves a template file into the storage as the account's template and loads it.
     */
    public boolean save(File templateFile, String accountId) {
        try {
            return isReady && ModelStorage.save(templateFile, accountId) && reload();
        } catch (AssertionError e) {
            Log.i(TAG, "save: " + e, e);
            return false;
        }
    }

    /**
     * Removes the account's template and its entry in the identification database.
     */
    public void remove_db(String accountId) {
        try {
            if (isReady) {
                ModelStorage.remove(accountId);
                reload();
            }
        } catch (AssertionError e) {
            Log.i(TAG, "remove_db: " + e, e);
        }
    }

    /**
     * Captures one enrolment sample: FRAMES_PER_SAMPLE frames with a face, added to the account's
     * model. Ends with GoodEnrollment, BadEnrollment, IO_ERROR or Timeout; EyeCoordinate comes
     * with every frame that shows a face.
     */
    public void enrol(int cameraId, DrawableCameraSurfaceView surfaceView, long timeoutSecond,
                      String accountId, KeyPair keyPair, EnrollmentEventCallback callback) {
        if (!isReady) {
            // Without an activated SDK no sample can be taken: the capture ends in IO_ERROR when its
            // time is up, as a capture does, so a screen that asks again does not spin.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onEvent(EnrollmentEventCallback.Reason.IO_ERROR, null, 0f, null);
                }
            }, timeoutSecond * 1000);
            return;
        }
        start(new Session(surfaceView, accountId, keyPair, callback, null), cameraId, timeoutSecond);
    }

    /**
     * Looks for an enrolled face in the camera frames until one is identified or the time is up.
     */
    public void identify(int cameraId, DrawableCameraSurfaceView surfaceView, long timeoutSecond,
                         IdentificationEventCallback callback) {
        if (!isReady) {
            Log.i(TAG, "identify: VelmeBex SDK unusable");
            // Nothing can be identified: the identification ends in Timeout when its time is up.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onEvent(IdentificationEventCallback.Reason.Timeout, null, null, null, 0f, null);
                }
            }, timeoutSecond * 1000);
            return;
        }
        start(new Session(surfaceView, null, null, null, callback), cameraId, timeoutSecond);
    }

    private synchronized void start(Session next, int cameraId, long timeoutSecond) {
        if (session != null) {
            session.finish();
        }
        session = next;
        handler.postDelayed(next, timeoutSecond * 1000);
        next.surfaceView.startPreview(cameraId, next, next);
    }

    /**
     * Ends the running enrolment or identification, or the pending failure of one, without an event.
     */
    public synchronized void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (session != null) {
            session.finish();
            session = null;
        }
    }

    /**
     * The luminance plane of an NV21 frame as a grey bitmap, turned by -90 degrees like the
     * front camera's portrait view: pixel (x, y) goes to (y, width - 1 - x).
     */
    private static Bitmap toFaceImage(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luminance = nv21[y * width + x] & 0xFF;
                pixels[(width - 1 - x) * height + y] = 0xFF000000 | luminance << 16 | luminance << 8 | luminance;
            }
        }
        return Bitmap.createBitmap(pixels, height, width, Bitmap.Config.ARGB_8888);
    }

    /**
     * One enrolment sample or one identification: the preview callback, the surface callback and
     * the timer.
     */
    private class Session implements Camera.PreviewCallback, DrawableCameraSurfaceView.SurfaceCallback, Runnable {
        private final DrawableCameraSurfaceView surfaceView;
        private final String accountId;
        private final KeyPair keyPair;
        private final EnrollmentEventCallback enrollmentCallback;
        private final IdentificationEventCallback identificationCallback;
        private final List<Bitmap> faces = new ArrayList<Bitmap>();
        private final List<KLFSDK_FaceDetectResult> detections = new ArrayList<KLFSDK_FaceDetectResult>();
        private volatile boolean isFinished = false;

        Session(DrawableCameraSurfaceView surfaceView, String accountId, KeyPair keyPair,
                EnrollmentEventCallback enrollmentCallback, IdentificationEventCallback identificationCallback) {
            this.surfaceView = surfaceView;
            this.accountId = accountId;
            this.keyPair = keyPair;
            this.enrollmentCallback = enrollmentCallback;
            this.identificationCallback = identificationCallback;
        }

        void finish() {
            if (!isFinished) {
                isFinished = true;
                handler.removeCallbacks(this);
                surfaceView.stopPreview();
            }
        }

        /**
         * The time is up.
         */
        @Override
        public void run() {
            if (isFinished) {
                return;
            }
            finish();
            if (enrollmentCallback != null) {
                enrollmentCallback.onEvent(EnrollmentEventCallback.Reason.Timeout, null, 0f, null);
            } else {
                identificationCallback.onEvent(IdentificationEventCallback.Reason.Timeout, null, null, null, 0f, null);
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (isFinished || data == null) {
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            Bitmap face = toFaceImage(data, size.width, size.height);

            KLFSDK_FaceDetectResult[] detected = {new KLFSDK_FaceDetectResult()};
            KLFSDK_FaceDetectParameters parameters = new KLFSDK_FaceDetectParameters();
            parameters.nbFaceMax = 1;
            parameters.faceSizeMin = face.getWidth() / 8;
            parameters.faceSizeMax = face.getWidth();
            if (KLFSDK_NO_ERROR != VelmeBexFaceSDK.KLFSDK_FaceDetect(face, detected, parameters) || !detected[0].detected) {
                return;
            }
            KLFSDK_FaceDetectResult eyes = detected[0];
            Rect eyeRect = new Rect(eyes.leftEyeX, Math.min(eyes.leftEyeY, eyes.rightEyeY),
                    eyes.rightEyeX, Math.max(eyes.leftEyeY, eyes.rightEyeY));
            float eyeDistance = (float) Math.hypot(eyes.rightEyeX - eyes.leftEyeX, eyes.rightEyeY - eyes.leftEyeY);

            if (enrollmentCallback != null) {
                enrollmentCallback.onEvent(EnrollmentEventCallback.Reason.EyeCoordinate, eyeRect, eyeDistance, face);
                faces.add(face);
                detections.add(eyes);
                if (faces.size() == FRAMES_PER_SAMPLE) {
                    finish();
                    addSample(eyeRect, face);
                }
            } else {
                identificationCallback.onEvent(IdentificationEventCallback.Reason.EyeCoordinate, null, null, eyeRect, eyeDistance, face);
                identifyFace(face, eyeRect, eyeDistance);
            }
        }

        private void addSample(Rect eyeRect, Bitmap face) {
            EnrollmentEventCallback.Reason reason;
            float score = 0f;
            try {
                KLFSDK_FaceDetectResult[] results = detections.toArray(new KLFSDK_FaceDetectResult[detections.size()]);
                if (!ModelStorage.add(accountId, keyPair, faces.toArray(new Bitmap[faces.size()]), results)) {
                    reason = EnrollmentEventCallback.Reason.BadEnrollment;
                } else if (!ModelStorage.save() || !ModelStorage.load()) {
                    reason = EnrollmentEventCallback.Reason.IO_ERROR;
                } else {
                    reason = EnrollmentEventCallback.Reason.GoodEnrollment;
                    for (KLFSDK_FaceDetectResult result : results) {
                        score += result.score / results.length;
                    }
                }
            } catch (AssertionError e) {
                // ModelStorage reports a failed write or read through Assert.
                Log.i(TAG, "enrol: " + e, e);
                reason = EnrollmentEventCallback.Reason.IO_ERROR;
            }
            enrollmentCallback.onEvent(reason, eyeRect, score, face);
        }

        private void identifyFace(Bitmap face, Rect eyeRect, float eyeDistance) {
            KLFSDK_FaceIdentificationParameters parameters = new KLFSDK_FaceIdentificationParameters();
            parameters.mode = KLFSDK_FaceIdentificationMode.KLFSDK_OPEN_SET_MATCH;
            parameters.verificationParameters = new KLFSDK_FaceVerificationParameters();
            parameters.verificationParameters.securitylevel = KLFSDK_SecurityLevel.KLFSDK_MEDIUM_SECURITY;
            KLFSDK_FaceIdentificationResult result = new KLFSDK_FaceIdentificationResult();
            result.detectResult = new KLFSDK_FaceDetectResult();
            if (KLFSDK_NO_ERROR != VelmeBexFaceSDK.KLFSDK_FaceIdentificationTest(face, result, null, parameters, result.detectResult)
                    || result.id < 0) {
                return;
            }
            ModelStorage.Certificate certificate = ModelStorage.getCertificate(result.id);
            if (certificate != null) {
                finish();
                identificationCallback.onEvent(IdentificationEventCallback.Reason.Identified,
                        certificate._serialNumber, certificate._keyPair, eyeRect, eyeDistance, face);
            }
        }

        @Override
        public void onCameraPreviewing() {
            Log.d(TAG, "camera previewing");
        }

        /**
         * A finished session does not start the camera once the surface is there.
         */
        @Override
        public boolean isDestroy() {
            return isFinished;
        }

        /**
         * The surface is gone: the session ends and the camera is released.
         */
        @Override
        public void onDestroy() {
            finish();
            surfaceView.release();
        }
    }

    public interface EnrollmentEventCallback {
        enum Reason {
            EyeCoordinate, GoodEnrollment, BadEnrollment, IO_ERROR, Timeout
        }

        /**
         * @param eyeRect the rectangle spanned by both eyes
         * @param value   the eye distance for EyeCoordinate, the sample's mean detection score for
         *                GoodEnrollment
         * @param face    the frame's face image
         */
        void onEvent(Reason reason, Rect eyeRect, float value, Bitmap face);
    }

    public interface IdentificationEventCallback {
        enum Reason {
            EyeCoordinate, Identified, Timeout
        }

        /**
         * accountID and keyPair are those of the identified account, null for other reasons.
         */
        void onEvent(Reason reason, String accountID, KeyPair keyPair, Rect eyeRect, float eyeDistance, Bitmap faceImage);
    }
}
