// Stand-in for the front camera and the microphone in tests, on Robolectric's ShadowCamera and ShadowAudioRecord.
package com.elrevia.software.Recognition;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bralaro.manager.QAccountManager;
import com.elrevia.hardware.AudioRecorder;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Random;

/**
 * The front camera and the microphone for tests, on Robolectric's ShadowCamera and
 * ShadowAudioRecord: camera frames show a "person" (a fixed pattern of brightness), the microphone
 * hears a "voice" (a fixed pitch and timbre). Both add a little noise, as live sensors do.
 */
public final class Sensors {
    private static final int WIDTH = 640, HEIGHT = 480;
    private static final int RATE = 16000;

    private Sensors() {
    }

    public static void logIn(Context context, String accountId) {
        QAccountManager account = QAccountManager.getInstance(context);
        account.setAccountType(QAccountManager.AccountType.BralaRoUser);
        account.setLoginAccountId(accountId);
    }

    /**
     * A camera view over the front camera whose overlay surface exists, as on screen.
     */
    public static DrawableCameraSurfaceView cameraView(Context context) {
        DrawableCameraSurfaceView view = new DrawableCameraSurfaceView(context, Robolectric.buildAttributeSet().build());
        surfaceCreated(view);
        return view;
    }

    /**
     * Gives the device its front camera (id 1, which the face controls open) and tells the view's
     * overlay that its surface exists, which Robolectric's SurfaceView never does by itself.
     */
    public static void surfaceCreated(DrawableCameraSurfaceView view) {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        SurfaceView overlay = (SurfaceView) view.getChildAt(1);
        ShadowSurfaceView shadow = Shadow.extract(overlay);
        for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(overlay.getHolder());
        }
    }

    /**
     * An NV21 preview frame of the person: an 8 x 8 pattern of brightness from the person's seed.
     */
    public static byte[] face(long person, Random noise) {
        Random pattern = new Random(person);
        int[] cells = new int[64];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 30 + pattern.nextInt(190);
        }
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                frame[y * WIDTH + x] = (byte) (cells[y * 8 / HEIGHT * 8 + x * 8 / WIDTH] + noise.nextInt(9) - 4);
            }
        }
        for (int i = WIDTH * HEIGHT; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    /**
     * Hands the frame to the preview callback of the camera, once the camera previews.
     */
    public static void show(byte[] frame) throws InterruptedException {
        Object controller = ReflectionHelpers.getStaticField(DrawableCameraSurfaceView.class, "_cameraController");
        for (int waits = 0; waits < 1000; waits++) {
            Camera camera = ReflectionHelpers.getField(controller, "_camera");
            if (camera != null && ((ShadowCamera) Shadow.extract(camera)).isPreviewing()) {
                ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the camera does not preview");
    }

    /**
     * Every recording hears the voice for `seconds`, then silence.
     */
    public static void speak(final double pitch, final double[] timbre, final double seconds) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            private final Random noise = new Random();
            private AudioRecord recording;
            private long sample;

            /**
             * Asked for every read: a new AudioRecord starts a new recording.
             */
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                if (audioRecord != recording) {
                    recording = audioRecord;
                    sample = 0;
                }
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                        for (int i = 0; i + 1 < size; i += 2, sample++) {
                            double time = (double) sample / RATE;
                            double value = noise.nextGaussian() * 50;
                            for (int harmonic = 0; time < seconds && harmonic < timbre.length; harmonic++) {
                                value += 3000 * timbre[harmonic] * Math.sin(2 * Math.PI * pitch * (harmonic + 1) * time);
                            }
                            short level = (short) value;
                            buffer[offset + i] = (byte) level;
                            buffer[offset + i + 1] = (byte) (level >> 8);
                        }
                        // The recorder's clock moves on by the samples read; a read also takes a
                        // little real time, as on a device.
                        ShadowSystemClock.advanceBy(Duration.ofMillis(size / 2 * 1000L / RATE));
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return size;
                    }
                };
            }
        });
    }

    /**
     * Waits until the recorder's thread has ended, so that the next take can start.
     */
    public static void awaitRecorderIdle() throws InterruptedException {
        for (int waits = 0; ReflectionHelpers.getField(AudioRecorder.getInstance(), "_audioRecorderThread") != null; waits++) {
            if (waits == 1000) {
                throw new AssertionError("the recorder does not stop");
            }
            Thread.sleep(5);
        }
    }
}
