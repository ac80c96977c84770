/*
 * Records a single take through the shared AudioRecorder, strips its wave header in
 * Take.onFinished and hands the samples to the SDK's speech calls. Both enrolment and
 * identification read every model file into Template objects and fill the SDK's speech
 * identification database with them, each under its list index. They then test the take and map
 * the returned index back to an account. Enrolment either refuses a voice that matches another
 * account, or trains or adapts the caller's model and rewrites its file. initSpeech must succeed
 * before any SDK call, and each loaded template list is released right after use.
 */
package com.elrevia.software.Recognition.Voice;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import ch.velmebex.klfsdk.VelmeBexFaceSDK;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Audio;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_AudioType;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_ClientModel;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SecurityLevel;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechIdentificationMode;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechIdentificationParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechIdentificationResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechRecognitionAlgorithm;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechVerificationParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.PtrInt;

import com.elrevia.hardware.AudioRecorder;
import com.elrevia.software.Recognition.Face.Config;
import com.elrevia.software.algorithm.Cipher.RSACipher;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_ERROR;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_SPEECH_DETECTED;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_SPEECH_TOO_SHORT;

/**
 * Voice enrolment and identification over the speech calls of the VelmeBex SDK. Each call records
 * one take of timeoutSecond seconds with AudioRecorder; events come on the recorder's thread.
 * Every account's voice model is a file "<account id>.model" in the app's files directory under
 * voice-models: account id, its key pair and the SDK's model bytes.
 */
public class VoiceRecognitionEngine {
    private static final String TAG = "VoiceRecognitionEngine";
    /**
     * Used both as the recorder's rate and as the samplingRate of the KLFSDK_Audio built in
     * Take.onFinished, so the SDK reads the samples at the rate they were recorded.
     */
    private static final int SAMPLING_RATE = 16000;
    /**
     * Length of the RIFF header in front of AudioRecorder's samples.
     */
    private static final int WAVE_HEADER_SIZE = 44;
    /**
     * Static, so activation is shared by every engine instance; only a success sets it, so a
     * failed activation is tried again on the next enrol or identify.
     */
    private static boolean isSpeechReady = false;

    /**
     * Not created here; it appears on the first save, and listModelFiles copes with it being
     * absent.
     */
    private final File modelDirectory;

    public VoiceRecognitionEngine(Context context) {
        modelDirectory = new File(context.getFilesDir(), "voice-models");
    }

    /**
     * Activates the SDK with the licence key and starts its speech part, once.
     */
    private static synchronized boolean initSpeech() {
        if (!isSpeechReady) {
            // SpeechInit runs only after activation succeeded; whichever error came last is logged
            // and decides readiness.
            KLFSDK_Error error = VelmeBexFaceSDK.KLFSDK_Activate(Config.KEY);
            if (KLFSDK_NO_ERROR == error) {
                error = VelmeBexFaceSDK.KLFSDK_SpeechInit(KLFSDK_SpeechRecognitionAlgorithm.KLFSDK_SPEECH_ALGO1);
            }
            Log.i(TAG, "speech init: " + error);
            isSpeechReady = KLFSDK_NO_ERROR == error;
        }
        return isSpeechReady;
    }

    /**
     * @return true when no voice is enrolled at all
     */
    public boolean isEmpty() {
        // An absent directory counts as empty because listModelFiles returns an empty array then.
        return listModelFiles().length == 0;
    }

    public boolean hasEnrolled(String accountId) {
        // Only the file's existence decides; its content is not read or loaded.
        return new File(modelDirectory, accountId + ".model").exists();
    }

    /**
     * Stops the running take; it then ends without an event.
     */
    public void cancel() {
        // AudioRecorder is a single shared instance, so this stops whatever take is running,
        // whether it came from enrol or identify.
        AudioRecorder.getInstance().stop();
    }

    /**
     * Records one take and trains the account's voice model with it, or adapts the model the
     * account already has. Ends with Enrollment, AudioTooShort, AudioNotDetect, AudioIdExist (the
     * voice is another account's) or UnknownError.
     */
    public void enrol(long timeoutSecond, final String accountId, final KeyPair keyPair, final EnrollmentEventCallback callback) {
        if (!initSpeech()) {
            // This failure is reported at once on the caller's thread, not on the recorder's
            // thread like the other events.
            callback.onEvent(EnrollmentEventCallback.Reason.UnknownError);
            return;
        }
        record(timeoutSecond, new Take() {
            @Override
            void onVolume(double volume) {
                callback.onCurrentVolume(EnrollmentEventCallback.Reason.Recording, volume);
            }

            @Override
            void onAudio(KLFSDK_Audio audio) {
                // enrolTake is synchronized on this engine, so two enrolments cannot interleave
                // filling the SDK database and writing model files.
                callback.onEvent(enrolTake(audio, accountId, keyPair));
            }

            @Override
            void onError() {
                callback.onEvent(EnrollmentEventCallback.Reason.UnknownError);
            }
        });
    }

    /**
     * Records one take and looks for the enrolled voice that spoke it. Ends with Identification
     * (with that account's id and key pair), IdentifyNotFound, AudioTooShort, AudioNotDetect or
     * UnknownError.
     */
    public void identify(long timeoutSecond, final IdentificationEventCallback callback) {
        if (!initSpeech()) {
            callback.onEvent(IdentificationEventCallback.Reason.UnknownError, null, null);
            return;
        }
        record(timeoutSecond, new Take() {
            @Override
            void onVolume(double volume) {
                callback.onCurrentVolume(IdentificationEventCallback.Reason.Recording, volume);
            }

            @Override
            void onAudio(KLFSDK_Audio audio) {
                List<Template> templates = loadTemplates();
                KLFSDK_SpeechIdentificationResult result = new KLFSDK_SpeechIdentificationResult();
                KLFSDK_Error error = identify(templates, audio, result);
                // Released before the lookup below: only accountId and keyPair are read
                // afterwards, never the SDK model.
                releaseTemplates(templates);
                // result.id is a list index because identify added each model under its index;
                // with templates for accounts a and b, id 1 gives b's account and key pair.
                if (KLFSDK_NO_ERROR == error && result.id >= 0) {
                    Template template = templates.get(result.id);
                    callback.onEvent(IdentificationEventCallback.Reason.Identification, template.accountId, template.keyPair);
                } else if (KLFSDK_NO_ERROR == error) {
                    callback.onEvent(IdentificationEventCallback.Reason.IdentifyNotFound, null, null);
                } else if (KLFSDK_SPEECH_TOO_SHORT == error) {
                    callback.onEvent(IdentificationEventCallback.Reason.AudioTooShort, null, null);
                } else if (KLFSDK_NO_SPEECH_DETECTED == error) {
                    callback.onEvent(IdentificationEventCallback.Reason.AudioNotDetect, null, null);
                } else {
                    callback.onEvent(IdentificationEventCallback.Reason.UnknownError, null, null);
                }
            }

            @Override
            void onError() {
                callback.onEvent(IdentificationEventCallback.Reason.UnknownError, null, null);
            }
        });
    }

    private void record(long timeoutSecond, Take take) {
        try {
            // The recording length is given in whole seconds, so timeoutSecond is cast to int.
            AudioRecorder.getInstance().record(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, (int) timeoutSecond, take);
        } catch (AssertionError e) {
            // AudioRecorder records one take at a time.
            Log.i(TAG, "record: " + e, e);
            // Reported to the callback as UnknownError.
            take.onError();
        }
    }

    private synchronized EnrollmentEventCallback.Reason enrolTake(KLFSDK_Audio audio, String accountId, KeyPair keyPair) {
        // Loaded fresh from the files on every take; the finally block releases them on every
        // return path, AudioIdExist included.
        List<Template> templates = loadTemplates();
        try {
            KLFSDK_SpeechIdentificationResult result = new KLFSDK_SpeechIdentificationResult();
            KLFSDK_Error error = identify(templates, audio, result);
            Template own = null;
            // own is the template whose stored account id equals the caller's, or null when this
            // account has no voice yet.
            for (Template template : templates) {
                if (template.accountId.equals(accountId)) {
                    own = template;
                }
            }
            KLFSDK_ClientModel model = new KLFSDK_ClientModel();
            // A match to any template other than own means the voice belongs to another account;
            // if own is null, any match at all counts. A match to own, or no match, goes on to
            // training.
            if (KLFSDK_NO_ERROR == error && result.id >= 0 && templates.get(result.id) != own) {
                return EnrollmentEventCallback.Reason.AudioIdExist;
            } else if (KLFSDK_NO_ERROR == error && own == null) {
                // A first enrolment trains a new model from this single take.
                error = VelmeBexFaceSDK.KLFSDK_SpeechVerificationTrain(new KLFSDK_Audio[]{audio}, model);
            } else if (KLFSDK_NO_ERROR == error) {
                // The account keeps the key pair it was enrolled with.
                keyPair = own.keyPair;
                // Adaptation builds a new model from the old one plus this take; the old model is
                // released with the other templates in the finally block.
                error = VelmeBexFaceSDK.KLFSDK_SpeechVerificationAdapt(new KLFSDK_Audio[]{audio}, own.model, model);
            }
            if (KLFSDK_SPEECH_TOO_SHORT == error) {
                return EnrollmentEventCallback.Reason.AudioTooShort;
            } else if (KLFSDK_NO_SPEECH_DETECTED == error) {
                return EnrollmentEventCallback.Reason.AudioNotDetect;
            } else if (KLFSDK_NO_ERROR != error) {
                return EnrollmentEventCallback.Reason.UnknownError;
            }
            // Adding the new model to the list makes the finally block release it once save has
            // written it out.
            templates.add(new Template(accountId, keyPair, model));
            // save rewrites the account's file, so an adapted model replaces the old one on disk.
            return save(accountId, keyPair, model) ? EnrollmentEventCallback.Reason.Enrollment
                    : EnrollmentEventCallback.Reason.UnknownError;
        } finally {
            releaseTemplates(templates);
        }
    }

    /**
     * Puts the templates into the SDK's identification database, their index as id, and looks for
     * the speaker of the audio among them; result.id is -1 when none matches.
     */
    private static KLFSDK_Error identify(List<Template> templates, KLFSDK_Audio audio, KLFSDK_SpeechIdentificationResult result) {
        // The SDK database is shared state, so it is emptied first to drop entries from an earlier
        // call; the loop stops at the first failing add and that error is returned.
        KLFSDK_Error error = VelmeBexFaceSDK.KLFSDK_SpeechIdentificationDBClean(false);
        for (int i = 0; i < templates.size() && KLFSDK_NO_ERROR == error; i++) {
            error = VelmeBexFaceSDK.KLFSDK_SpeechIdentificationDBAdd(templates.get(i).model, i);
        }
        if (KLFSDK_NO_ERROR != error) {
            return error;
        }
        KLFSDK_SpeechIdentificationParameters parameters = new KLFSDK_SpeechIdentificationParameters();
        parameters.mode = KLFSDK_SpeechIdentificationMode.KLFSDK_OPEN_SET_MATCH;
        parameters.verificationParameters = new KLFSDK_SpeechVerificationParameters();
        parameters.verificationParameters.securitylevel = KLFSDK_SecurityLevel.KLFSDK_MEDIUM_SECURITY;
        return VelmeBexFaceSDK.KLFSDK_SpeechIdentificationTest(audio, result, null, parameters);
    }

    private File[] listModelFiles() {
        File[] files = modelDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".model");
            }
        });
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return new File[0];
        }
        // Sorting by path gives the same template order on every load.
        Arrays.sort(files);
        return files;
    }

    private List<Template> loadTemplates() {
        List<Template> templates = new ArrayList<Template>();
        for (File file : listModelFiles()) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
                // The layout mirrors save: the UTF account id, then a length and the key pair
                // bytes, then a length and the SDK model bytes.
                String accountId = in.readUTF();
                byte[] keyPair = new byte[in.readInt()];
                in.readFully(keyPair);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                KLFSDK_ClientModel model = new KLFSDK_ClientModel();
                // A model the SDK cannot load is skipped without a log entry, and the list indices
                // simply close up; identify numbers the list, not the files.
                if (KLFSDK_NO_ERROR == VelmeBexFaceSDK.KLFSDK_SpeechClientModelLoad(model, data)) {
                    templates.add(new Template(accountId, RSACipher.toKeyPair(keyPair), model));
                }
            } catch (Exception e) {
                Log.i(TAG, "cannot read " + file + ": " + e, e);
            } finally {
                close(in);
            }
        }
        return templates;
    }

    private static void releaseTemplates(List<Template> templates) {
        for (Template template : templates) {
            VelmeBexFaceSDK.KLFSDK_SpeechClientModelRelease(template.model);
        }
    }

    private boolean save(String accountId, KeyPair keyPair, KLFSDK_ClientModel model) {
        DataOutputStream out = null;
        try {
            PtrInt size = new PtrInt();
            // The model size is queried first so the buffer passed to ModelSave has exactly that
            // length.
            if (KLFSDK_NO_ERROR != VelmeBexFaceSDK.KLFSDK_SpeechClientModelSize(model, size)) {
                return false;
            }
            byte[] data = new byte[size.value];
            if (KLFSDK_NO_ERROR != VelmeBexFaceSDK.KLFSDK_SpeechClientModelSave(model, data)) {
                return false;
            }
            byte[] keys = RSACipher.toByteArray(keyPair);
            // Creates voice-models on the first enrolment; later calls find it already there.
            modelDirectory.mkdirs();
            // FileOutputStream truncates an existing file, so the account's previous model is
            // overwritten.
            out = new DataOutputStream(new FileOutputStream(new File(modelDirectory, accountId + ".model")));
            out.writeUTF(accountId);
            out.writeInt(keys.length);
            out.write(keys);
            out.writeInt(data.length);
            out.write(data);
            return true;
        } catch (Exception e) {
            Log.i(TAG, "cannot save the model of " + accountId + ": " + e, e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Close failures are logged and swallowed so they never replace the caller's return value or
     * exception.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Log.i(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Holds an SDK model that must go through releaseTemplates once the list is no longer needed.
     */
    private static class Template {
        final String accountId;
        final KeyPair keyPair;
        final KLFSDK_ClientModel model;

        Template(String accountId, KeyPair keyPair, KLFSDK_ClientModel model) {
            this.accountId = accountId;
            this.keyPair = keyPair;
            this.model = model;
        }
    }

    /**
     * One recording: passes the volume on and hands the samples, without the wave header, to
     * onAudio. A cancelled take ends without a call.
     */
    private abstract static class Take implements AudioRecorder.AudioRecorderEvent {
        abstract void onVolume(double volume);

        abstract void onAudio(KLFSDK_Audio audio);

        abstract void onError();

        @Override
        public void onStartRecord() {
        }

        @Override
        public void onProgress(long elapsedPeriodSecond, long totalPeriodSecond, byte[] audioBuffer) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onFinished(byte[] audioBuffer) {
            KLFSDK_Audio audio = new KLFSDK_Audio();
            audio.type = KLFSDK_AudioType.KLFSDK_PCM16;
            audio.samplingRate = SAMPLING_RATE;
            // For example, a 5-second take of 16-bit mono at 16000 Hz is 160044 bytes; dropping
            // the 44-byte header leaves 160000 bytes of samples.
            audio.data = Arrays.copyOfRange(audioBuffer, WAVE_HEADER_SIZE, audioBuffer.length);
            onAudio(audio);
        }

        @Override
        public void onCurrentVolume(double volumeByDB) {
            // The recorder's decibel reading is passed on unchanged and reaches the callback with
            // the Recording reason.
            onVolume(volumeByDB);
        }
    }

    public interface EnrollmentEventCallback {
        /**
         * Recording comes with the volume while a take is recorded.
         */
        enum Reason {
            Recording, Enrollment, AudioTooShort, AudioNotDetect, AudioIdExist, Timeout, UnknownError
        }

        void onEvent(Reason reason);

        void onCurrentVolume(Reason reason, double volume);
    }

    public interface IdentificationEventCallback {
        /**
         * Recording comes with the volume while a take is recorded.
         */
        enum Reason {
            Recording, Identification, IdentifyNotFound, AudioTooShort, AudioNotDetect, AudioIdExist, Timeout, UnknownError
        }

        void onEvent(Reason reason, String accountId, KeyPair keys);

        void onCurrentVolume(Reason reason, double volume);
    }
}
