// Stand-in for the native VelmeBex face and speech SDK (libklfsdk, libklfsdkjni) behind VelmeBexFaceSDK.
package standin.natives;

import android.graphics.Bitmap;

import ch.velmebex.klfsdk.VelmeBexFaceSDK;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Audio;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_ClientModel;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceDetectParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceDetectResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationMode;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_RecognitionAlgorithm;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SecurityLevel;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechIdentificationMode;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechIdentificationParameters;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechIdentificationResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_SpeechRecognitionAlgorithm;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.PtrInt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_ALREADY_EXISTS;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_MODEL_FORMAT;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NOT_ACTIVATED;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NOT_INITIALIZED;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_ERROR;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_FACE_DETECTED;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_SPEECH_DETECTED;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_SPEECH_TOO_SHORT;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_WRONG_ARGUMENT;

/**
 * A face is told by the mean brightness of an 8 x 8 grid over the image, a voice by the steps
 * between its mean log energies in 16 frequency bands over the frames that carry speech. A model
 * is the mean of such vectors; two are compared by the correlation of their vectors. Activation is
 * refused: this stand-in holds no way to check a licence key.
 */
@Implements(value = VelmeBexFaceSDK.class, isInAndroidSdk = false)
public class ShadowVelmeBexFaceSDK {
    private static final int GRID = 8;
    /**
     * Least spread of the grid's brightness that is taken for a face.
     */
    private static final float MIN_CONTRAST = 8f;
    private static final double[] BANDS_HZ = {150, 190, 240, 300, 380, 480, 600, 750, 950, 1200, 1500, 1850, 2300, 2850, 3400, 3900};
    /**
     * Speech frames are 20 ms long, and count as speech above this RMS of 16-bit samples.
     */
    private static final double SPEECH_RMS = 500;
    private static final int MIN_SPEECH_MILLIS = 1000;

    /**
     * Nothing here sets it, since activation is refused; Init and SpeechInit need it.
     */
    protected static boolean activated = false;
    private static boolean initialized = false;
    private static boolean speechInitialized = false;
    private static long nextHandle = 1;
    private static final Map<Long, Model> models = new HashMap<Long, Model>();
    private static final Map<Integer, float[]> faceDatabase = new TreeMap<Integer, float[]>();
    private static final Map<Integer, float[]> speechDatabase = new TreeMap<Integer, float[]>();

    /**
     * Count of the vectors it was made from, and their mean.
     */
    private static class Model {
        final int count;
        final float[] mean;

        Model(int count, float[] mean) {
            this.count = count;
            this.mean = mean;
        }
    }

    // General

    @Implementation
    protected static KLFSDK_Error KLFSDK_Activate(String key) {
        return KLFSDK_NOT_ACTIVATED;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_Init(KLFSDK_RecognitionAlgorithm algorithm) {
        if (!activated) {
            return KLFSDK_NOT_ACTIVATED;
        }
        initialized = true;
        return KLFSDK_NO_ERROR;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_Release(boolean verbose) {
        if (!initialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        faceDatabase.clear();
        initialized = false;
        return KLFSDK_NO_ERROR;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_SpeechInit(KLFSDK_SpeechRecognitionAlgorithm algorithm) {
        if (!activated) {
            return KLFSDK_NOT_ACTIVATED;
        }
        speechInitialized = true;
        return KLFSDK_NO_ERROR;
    }

    // Client models

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceClientModelSize(KLFSDK_ClientModel model, PtrInt size) {
        return initialized ? modelSize(model, size) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceClientModelSave(KLFSDK_ClientModel model, byte[] buffer) {
        return initialized ? saveModel(model, buffer) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceClientModelLoad(KLFSDK_ClientModel model, byte[] buffer) {
        return initialized ? loadModel(model, buffer) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechClientModelSize(KLFSDK_ClientModel model, PtrInt size) {
        return speechInitialized ? modelSize(model, size) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechClientModelSave(KLFSDK_ClientModel model, byte[] buffer) {
        return speechInitialized ? saveModel(model, buffer) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechClientModelLoad(KLFSDK_ClientModel model, byte[] buffer) {
        return speechInitialized ? loadModel(model, buffer) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_SpeechClientModelRelease(KLFSDK_ClientModel model) {
        if (models.remove(handleOf(model)) == null) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        setHandle(model, 0);
        return KLFSDK_NO_ERROR;
    }

    // Face

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceDetect(Bitmap image, KLFSDK_FaceDetectResult[] result, KLFSDK_FaceDetectParameters parameters) {
        if (!initialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        if (image == null || result == null || result.length == 0) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        if (result[0] == null) {
            result[0] = new KLFSDK_FaceDetectResult();
        }
        return detect(image, result[0]) == null ? KLFSDK_NO_FACE_DETECTED : KLFSDK_NO_ERROR;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceVerificationTrain(Bitmap[] images, KLFSDK_ClientModel model, KLFSDK_FaceDetectResult[] detectResult) {
        return initialized ? train(faceVectors(images, detectResult), null, model) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceVerificationAdapt(Bitmap[] images, KLFSDK_ClientModel model, KLFSDK_ClientModel newModel, KLFSDK_FaceDetectResult[] detectResult) {
        return initialized ? train(faceVectors(images, detectResult), model, newModel) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceIdentificationDBAdd(KLFSDK_ClientModel model, int id) {
        return initialized ? addToDatabase(faceDatabase, model, id) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_FaceIdentificationDBClean(boolean verbose) {
        if (!initialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        faceDatabase.clear();
        return KLFSDK_NO_ERROR;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_FaceIdentificationDBRemove(int id, boolean verbose) {
        if (!initialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        return faceDatabase.remove(id) == null ? KLFSDK_WRONG_ARGUMENT : KLFSDK_NO_ERROR;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_FaceIdentificationTest(Bitmap image, KLFSDK_FaceIdentificationResult result, int[] idArray,
                                                                KLFSDK_FaceIdentificationParameters parameters, KLFSDK_FaceDetectResult detectResult) {
        if (!initialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        float[] vector = detect(image, detectResult == null ? new KLFSDK_FaceDetectResult() : detectResult);
        if (vector == null) {
            return KLFSDK_NO_FACE_DETECTED;
        }
        float[] best = bestMatch(faceDatabase, vector, idArray,
                parameters.mode == KLFSDK_FaceIdentificationMode.KLFSDK_OPEN_SET_MATCH,
                parameters.verificationParameters.securitylevel);
        result.id = (int) best[0];
        result.score = best[1];
        return KLFSDK_NO_ERROR;
    }

    // Speech

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechVerificationTrain(KLFSDK_Audio[] audios, KLFSDK_ClientModel model) {
        return speechInitialized ? trainSpeech(audios, null, model) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechVerificationAdapt(KLFSDK_Audio[] audios, KLFSDK_ClientModel model, KLFSDK_ClientModel newModel) {
        return speechInitialized ? trainSpeech(audios, model, newModel) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechIdentificationDBAdd(KLFSDK_ClientModel model, int id) {
        return speechInitialized ? addToDatabase(speechDatabase, model, id) : KLFSDK_NOT_INITIALIZED;
    }

    @Implementation
    protected static synchronized KLFSDK_Error KLFSDK_SpeechIdentificationDBClean(boolean verbose) {
        if (!speechInitialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        speechDatabase.clear();
        return KLFSDK_NO_ERROR;
    }

    @Implementation
    protected static KLFSDK_Error KLFSDK_SpeechIdentificationTest(KLFSDK_Audio audio, KLFSDK_SpeechIdentificationResult result, int[] idArray,
                                                                  KLFSDK_SpeechIdentificationParameters parameters) {
        if (!speechInitialized) {
            return KLFSDK_NOT_INITIALIZED;
        }
        float[][] vector = new float[1][];
        KLFSDK_Error error = voice(audio, vector);
        if (error != KLFSDK_NO_ERROR) {
            return error;
        }
        float[] best = bestMatch(speechDatabase, vector[0], idArray,
                parameters.mode == KLFSDK_SpeechIdentificationMode.KLFSDK_OPEN_SET_MATCH,
                parameters.verificationParameters.securitylevel);
        result.id = (int) best[0];
        result.score = best[1];
        return KLFSDK_NO_ERROR;
    }

    // The work

    /**
     * Fills the detection result from the image's grid: a face where the brightness spreads
     * enough, each eye at the darkest cell of its upper quarter. Returns the face's vector, or
     * null when there is no face.
     */
    private static float[] detect(Bitmap image, KLFSDK_FaceDetectResult result) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] grid = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                grid[cell] += 0.299f * (pixel >> 16 & 0xFF) + 0.587f * (pixel >> 8 & 0xFF) + 0.114f * (pixel & 0xFF);
                counts[cell]++;
            }
        }
        for (int i = 0; i < grid.length; i++) {
            grid[i] /= Math.max(1, counts[i]);
        }
        float contrast = spread(grid);
        result.detected = contrast >= MIN_CONTRAST;
        if (!result.detected) {
            result.score = 0f;
            return null;
        }
        result.score = Math.min(1f, contrast / 64f);
        int left = darkest(grid, 0);
        int right = darkest(grid, GRID / 2);
        result.leftEyeX = (left % GRID * 2 + 1) * width / (2 * GRID);
        result.leftEyeY = (left / GRID * 2 + 1) * height / (2 * GRID);
        result.rightEyeX = (right % GRID * 2 + 1) * width / (2 * GRID);
        result.rightEyeY = (right / GRID * 2 + 1) * height / (2 * GRID);
        return normalise(grid);
    }

    /**
     * The darkest cell in rows 1 to 3, in the four columns from firstColumn.
     */
    private static int darkest(float[] grid, int firstColumn) {
        int darkest = GRID + firstColumn;
        for (int row = 1; row < GRID / 2; row++) {
            for (int column = firstColumn; column < firstColumn + GRID / 2; column++) {
                if (grid[row * GRID + column] < grid[darkest]) {
                    darkest = row * GRID + column;
                }
            }
        }
        return darkest;
    }

    private static float[][] faceVectors(Bitmap[] images, KLFSDK_FaceDetectResult[] detectResult) {
        float[][] vectors = new float[images.length][];
        for (int i = 0; i < images.length; i++) {
            KLFSDK_FaceDetectResult result = new KLFSDK_FaceDetectResult();
            vectors[i] = detect(images[i], result);
            if (vectors[i] == null) {
                return null;
            }
            if (detectResult != null && i < detectResult.length) {
                detectResult[i] = result;
            }
        }
        return vectors;
    }

    private static KLFSDK_Error trainSpeech(KLFSDK_Audio[] audios, KLFSDK_ClientModel model, KLFSDK_ClientModel newModel) {
        float[][] vectors = new float[audios.length][];
        for (int i = 0; i < audios.length; i++) {
            float[][] vector = new float[1][];
            KLFSDK_Error error = voice(audios[i], vector);
            if (error != KLFSDK_NO_ERROR) {
                return error;
            }
            vectors[i] = vector[0];
        }
        return train(vectors, model, newModel);
    }

    /**
     * The voice's vector, from the log energy of each band over the 20 ms frames that carry
     * speech, in 16-bit little-endian samples.
     */
    private static KLFSDK_Error voice(KLFSDK_Audio audio, float[][] vector) {
        if (audio == null || audio.data == null || audio.samplingRate <= 0) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        int frameLength = audio.samplingRate / 50;
        int samples = audio.data.length / 2;
        float[] energies = new float[BANDS_HZ.length];
        int speechFrames = 0;
        double[] frame = new double[frameLength];
        for (int start = 0; start + frameLength <= samples; start += frameLength) {
            double power = 0;
            for (int i = 0; i < frameLength; i++) {
                int at = 2 * (start + i);
                frame[i] = (short) ((audio.data[at] & 0xFF) | audio.data[at + 1] << 8);
                power += frame[i] * frame[i];
            }
            if (Math.sqrt(power / frameLength) < SPEECH_RMS) {
                continue;
            }
            speechFrames++;
            for (int band = 0; band < BANDS_HZ.length; band++) {
                energies[band] += (float) Math.log(1 + goertzel(frame, BANDS_HZ[band] / audio.samplingRate));
            }
        }
        if (speechFrames == 0) {
            return KLFSDK_NO_SPEECH_DETECTED;
        }
        if (speechFrames * 20 < MIN_SPEECH_MILLIS) {
            return KLFSDK_SPEECH_TOO_SHORT;
        }
        // The steps between neighbouring bands: the shape of the spectrum, whatever its tilt.
        float[] steps = new float[energies.length - 1];
        for (int band = 0; band < steps.length; band++) {
            steps[band] = energies[band + 1] - energies[band];
        }
        vector[0] = normalise(steps);
        return KLFSDK_NO_ERROR;
    }

    /**
     * Power of the frame at one frequency (as a fraction of the sampling rate).
     */
    private static double goertzel(double[] frame, double frequency) {
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency);
        double previous = 0;
        double beforePrevious = 0;
        for (double sample : frame) {
            double current = sample + coefficient * previous - beforePrevious;
            beforePrevious = previous;
            previous = current;
        }
        return (previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious) / frame.length;
    }

    /**
     * A new model from the vectors, or from the vectors and an earlier model.
     */
    private static synchronized KLFSDK_Error train(float[][] vectors, KLFSDK_ClientModel model, KLFSDK_ClientModel newModel) {
        if (vectors == null) {
            return KLFSDK_NO_FACE_DETECTED;
        }
        if (vectors.length == 0 || newModel == null) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        Model earlier = model == null ? null : models.get(handleOf(model));
        if (model != null && earlier == null) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        int count = earlier == null ? 0 : earlier.count;
        float[] sum = new float[vectors[0].length];
        for (int i = 0; i < sum.length; i++) {
            sum[i] = earlier == null ? 0f : earlier.mean[i] * count;
            for (float[] vector : vectors) {
                sum[i] += vector[i];
            }
            sum[i] /= count + vectors.length;
        }
        store(newModel, new Model(count + vectors.length, sum));
        return KLFSDK_NO_ERROR;
    }

    private static synchronized KLFSDK_Error addToDatabase(Map<Integer, float[]> database, KLFSDK_ClientModel model, int id) {
        Model found = models.get(handleOf(model));
        if (found == null) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        if (database.containsKey(id)) {
            return KLFSDK_ALREADY_EXISTS;
        }
        database.put(id, normalise(found.mean));
        return KLFSDK_NO_ERROR;
    }

    /**
     * {id, score} of the database entry (among idArray, when given) whose vector correlates best
     * with the vector; in an open set the id is -1 when that score is below the level's bar.
     */
    private static synchronized float[] bestMatch(Map<Integer, float[]> database, float[] vector, int[] idArray,
                                                  boolean isOpenSet, KLFSDK_SecurityLevel level) {
        float[] best = {-1f, -1f};
        for (Map.Entry<Integer, float[]> entry : database.entrySet()) {
            if (idArray != null && !contains(idArray, entry.getKey())) {
                continue;
            }
            float score = 0f;
            for (int i = 0; i < vector.length; i++) {
                score += vector[i] * entry.getValue()[i];
            }
            if (score > best[1]) {
                best[0] = entry.getKey();
                best[1] = score;
            }
        }
        float bar = level == KLFSDK_SecurityLevel.KLFSDK_HIGH_SECURITY ? 0.95f
                : level == KLFSDK_SecurityLevel.KLFSDK_LOW_SECURITY ? 0.8f : 0.9f;
        if (isOpenSet && best[1] < bar) {
            best[0] = -1f;
        }
        return best;
    }

    private static boolean contains(int[] ids, int id) {
        for (int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    private static float spread(float[] values) {
        float mean = 0f;
        for (float value : values) {
            mean += value / values.length;
        }
        float variance = 0f;
        for (float value : values) {
            variance += (value - mean) * (value - mean) / values.length;
        }
        return (float) Math.sqrt(variance);
    }

    /**
     * The values less their mean, scaled to length 1, so that a dot product is a correlation.
     */
    private static float[] normalise(float[] values) {
        float mean = 0f;
        for (float value : values) {
            mean += value / values.length;
        }
        float length = 0f;
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] - mean;
            length += result[i] * result[i];
        }
        length = (float) Math.sqrt(length);
        for (int i = 0; length > 0f && i < result.length; i++) {
            result[i] /= length;
        }
        return result;
    }

    // Model handles and bytes

    private static synchronized KLFSDK_Error modelSize(KLFSDK_ClientModel model, PtrInt size) {
        Model found = models.get(handleOf(model));
        if (found == null) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        size.value = 8 + 4 * found.mean.length;
        return KLFSDK_NO_ERROR;
    }

    private static synchronized KLFSDK_Error saveModel(KLFSDK_ClientModel model, byte[] buffer) {
        Model found = models.get(handleOf(model));
        if (found == null || buffer == null || buffer.length < 8 + 4 * found.mean.length) {
            return KLFSDK_WRONG_ARGUMENT;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(found.count);
            out.writeInt(found.mean.length);
            for (float value : found.mean) {
                out.writeFloat(value);
            }
            out.close();
            System.arraycopy(bytes.toByteArray(), 0, buffer, 0, bytes.size());
            return KLFSDK_NO_ERROR;
        } catch (IOException e) {
            return KLFSDK_WRONG_ARGUMENT;
        }
    }

    private static KLFSDK_Error loadModel(KLFSDK_ClientModel model, byte[] buffer) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
            int count = in.readInt();
            float[] mean = new float[in.readInt()];
            for (int i = 0; i < mean.length; i++) {
                mean[i] = in.readFloat();
            }
            store(model, new Model(count, mean));
            return KLFSDK_NO_ERROR;
        } catch (Exception e) {
            return KLFSDK_MODEL_FORMAT;
        }
    }

    private static synchronized void store(KLFSDK_ClientModel model, Model content) {
        long handle = nextHandle++;
        models.put(handle, content);
        setHandle(model, handle);
    }

    /**
     * The client model's private ptr is this stand-in's handle of the model.
     */
    private static long handleOf(KLFSDK_ClientModel model) {
        try {
            return model == null ? 0 : ptr().getLong(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setHandle(KLFSDK_ClientModel model, long handle) {
        try {
            ptr().setLong(model, handle);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field ptr() {
        try {
            Field field = KLFSDK_ClientModel.class.getDeclaredField("ptr");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
