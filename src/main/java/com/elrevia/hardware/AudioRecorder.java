/*
 * Records microphone audio on a background thread into an in-memory WAV byte array, reached
 * through one shared instance. record starts a worker whose run writes a 44-byte header, then
 * reads PCM chunks until the period elapses, stop sets the cancel flag, or a read fails. For each
 * chunk it reports a volume in decibels, and once per newly elapsed second it reports a
 * header-patched copy of everything recorded so far. The worker clears the thread reference when
 * it ends, so a new recording can only start after the previous one has finished.
 */
package com.elrevia.hardware;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;

public final class AudioRecorder {
    /**
     * Created eagerly, so every caller of getInstance shares the same thread, cancel flag and
     * period.
     */
    private static AudioRecorder _instance = new AudioRecorder();
    /**
     * Non-null from record until the worker's finally block runs; volatile so stop sees the
     * worker's reset.
     */
    private volatile Thread _audioRecorderThread;
    /**
     * Set by stop on the caller's thread and polled by the worker once per loop pass; volatile
     * makes that write visible across threads.
     */
    private volatile boolean _cancel;
    /**
     * Written by the worker constructor and read by the run loop and the reported total seconds.
     */
    private long _recordingPeriodMillis;

    public static AudioRecorder getInstance() {
        return _instance;
    }

    private AudioRecorder() {
    }

    /**
     * Precondition: no recording is running, otherwise the assertion throws. The period is
     * multiplied as an int, so 10 seconds becomes 10000 ms, but values above 2147483 seconds
     * overflow before widening. Returns at once; every callback arrives on the worker thread.
     */
    public void record(final long frequency, final int channels, final int encoding, final int recordingPeriodSecond, final AudioRecorderEvent event) {
        Assert.assertNull(_audioRecorderThread);
        _audioRecorderThread = new Thread(new AudioRecordWorker(frequency, channels, encoding, recordingPeriodSecond * 1000, event));
        _audioRecorderThread.start();
    }

    public void stop() {
        // Copied to a local because the worker nulls the field when it finishes, possibly during
        // this check.
        final Thread thread = _audioRecorderThread;
        if (null != thread) {
            try {
                // 終止錄音執行緒
                _cancel = true;
                // Blocks the caller until the worker has stopped recording and delivered
                // onCancelled.
                thread.join();
                _cancel = false;
            } catch (Exception e) {
                Log.i("AudioRecorder", e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the buffer as 16-bit little-endian samples and folds values at or above 0x8000 into
     * 0xffff minus the value, so bytes FF FF give 0. The sum times 2 over len is the mean per
     * sample, and 10·log10(1 + mean) maps silence to 0 and a mean of 99 to 20. When len is 0 the
     * mean is 0.0/0, so the result is NaN.
     */
    private double calculateVolume(int len, byte[] buffer) {

        double sumVolume = 0.0;
        for (int i = 0; i < len; i += 2) {
            int v1 = buffer[i + 0] & 0xFF;
            int v2 = buffer[i + 1] & 0xFF;
            int temp = v1 + (v2 << 8);
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            sumVolume += Math.abs(temp);
        }

        final double avgVolume = sumVolume * 2 / len;
        double volumeByDB = 10 * Math.log10(1 + avgVolume);
        return volumeByDB;
    }

    private class AudioRecordWorker implements Runnable {
        private long _frequency;
        private int _channels;
        private int _encoding;
        private AudioRecorderEvent _event;
        private long _recordingPeriodInSecond;

        /**
         * Stores the period in the enclosing recorder's field rather than in this worker, and run
         * reads it from there.
         */
        public AudioRecordWorker(long frequency, int channels, int encoding, long recordingPeriodMillis, AudioRecorderEvent event) {
            _frequency = frequency;
            _channels = channels;
            _encoding = encoding;
            _recordingPeriodMillis = recordingPeriodMillis;
            _event = event;
        }

        @Override
        public void run() {
            // The header goes first so the audio always starts at offset 44, which
            // update_wave_header depends on.
            ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
            {
                byte[] waveHeader = create_wave_header(_frequency, _channels, _encoding);
                audioBuffer.write(waveHeader, 0, waveHeader.length);
            }

            // Each read fills at most this platform-minimum number of bytes, so volume and
            // progress are reported per chunk of this size.
            int minBufferSize = AudioRecord.getMinBufferSize((int) _frequency, _channels, _encoding);
            byte[] buffer = new byte[minBufferSize];
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, (int) _frequency, _channels, _encoding, minBufferSize);
            // The finally block releases the recorder and clears the thread reference even if a
            // callback or read throws.
            try {
            audioRecord.startRecording();

            // Counts the whole seconds already reported through onProgress.
            long accumlatedTimeSecond = 0;

            _event.onStartRecord();

            final long startTime = System.currentTimeMillis();

            while (true) {
                final long currentPeriod = System.currentTimeMillis() - startTime;

                if (currentPeriod >= _recordingPeriodMillis) {
                    break;
                } else if (_cancel) {
                    break;
                }

                // Blocks until data arrives; a negative result is an error code and ends the loop
                // as if the period had elapsed.
                int readBytes = audioRecord.read(buffer, 0, minBufferSize);
                if (readBytes < 0) {
                    break;
                }
                audioBuffer.write(buffer, 0, readBytes);

                double myVolume = calculateVolume(readBytes, buffer);
                _event.onCurrentVolume(myVolume);

                // Reports at most one new second per chunk. At 2300 ms with the counter at 1,
                // 2300/1000 = 2 exceeds 1, so onProgress gets 2. Inside the loop the elapsed time
                // is below the period, so for 5 s the counter reaches at most 4.
                if (accumlatedTimeSecond < currentPeriod / 1000) {

                    // toByteArray returns a new array, so the header is patched in that copy and
                    // each callback gets its own snapshot.
                    byte[] audioData = update_wave_header(audioBuffer.toByteArray());
                    _event.onProgress(++accumlatedTimeSecond, _recordingPeriodMillis / 1000, audioData);
                }
            }

            audioRecord.stop();

            // A cancelled run sends only onCancelled with no data; otherwise a last onProgress
            // (for 5 s, the counter plus one, so at most 5) precedes onFinished with the same
            // array.
            if (_cancel) {
                _event.onCancelled();
                _cancel = false;
            } else {
                byte[] audioData = update_wave_header(audioBuffer.toByteArray());
                _event.onProgress(++accumlatedTimeSecond, _recordingPeriodMillis / 1000, audioData);
                _event.onFinished(audioData);
            }
            } finally {
                audioRecord.release();
                _audioRecorderThread = null;
            }
        }

        /**
         * Maps the mono/stereo channel masks to 1/2 and the PCM encodings to 8/16 bits; other
         * values pass through unchanged. The little-endian fields leave both size fields zero for
         * update_wave_header. Byte 16 is the format-chunk length and byte 20 marks PCM. At 44100
         * Hz, 2 channels and 16 bits the byte rate is 176400 and the block align is 4.
         */
        private byte[] create_wave_header(long frequency, int channels, int encoding) {
            if (AudioFormat.CHANNEL_IN_MONO == channels) {
                channels = 1;
            } else if (AudioFormat.CHANNEL_IN_STEREO == channels) {
                channels = 2;
            }

            if (AudioFormat.ENCODING_PCM_16BIT == encoding) {
                encoding = 16;
            } else if (AudioFormat.ENCODING_PCM_8BIT == encoding) {
                encoding = 8;
            }

            byte[] waveHeaderBySeq = new byte[44];
            long byteRate = frequency * channels * encoding / 8;
            System.arraycopy("RIFF".getBytes(), 0, waveHeaderBySeq, 0, 4);
            System.arraycopy("WAVEfmt ".getBytes(), 0, waveHeaderBySeq, 8, 8);
            waveHeaderBySeq[16] = 16;
            waveHeaderBySeq[20] = 1;
            waveHeaderBySeq[22] = (byte) (channels & 0xFF);
            waveHeaderBySeq[24] = (byte) (frequency & 0xFF);
            waveHeaderBySeq[25] = (byte) ((frequency >> 8) & 0xFF);
            waveHeaderBySeq[26] = (byte) ((frequency >> 16) & 0xFF);
            waveHeaderBySeq[27] = (byte) ((frequency >> 24) & 0xFF);
            waveHeaderBySeq[28] = (byte) (byteRate & 0xFF);
            waveHeaderBySeq[29] = (byte) ((byteRate >> 8) & 0xFF);
            waveHeaderBySeq[30] = (byte) ((byteRate >> 16) & 0xFF);
            waveHeaderBySeq[31] = (byte) ((byteRate >> 24) & 0xFF);
            waveHeaderBySeq[32] = (byte) (channels * encoding / 8);
            waveHeaderBySeq[34] = (byte) (encoding & 0xFF);
            System.arraycopy("data".getBytes(), 0, waveHeaderBySeq, 36, 4);
            return waveHeaderBySeq;
        }

        /**
         * Patches the array in place and needs at least 44 bytes: the RIFF size is the length
         * minus 8 and the data size is the length minus 44, so 88244 bytes give 88236 and 88200.
         */
        private byte[] update_wave_header(byte[] audioData) {
            final long totalDataLen = audioData.length - 8;
            final long totalAudioLen = audioData.length - 44;
            audioData[4] = (byte) (totalDataLen & 0xFF);
            audioData[5] = (byte) ((totalDataLen >> 8) & 0xFF);
            audioData[6] = (byte) ((totalDataLen >> 16) & 0xFF);
            audioData[7] = (byte) ((totalDataLen >> 24) & 0xFF);
            audioData[40] = (byte) (totalAudioLen & 0xFF);
            audioData[41] = (byte) ((totalAudioLen >> 8) & 0xFF);
            audioData[42] = (byte) ((totalAudioLen >> 16) & 0xFF);
            audioData[43] = (byte) ((totalAudioLen >> 24) & 0xFF);
            return audioData;
        }
    }

    /**
     * Called from the worker thread in this order: onStartRecord, then onCurrentVolume for each
     * chunk plus onProgress each second, then onCancelled or a final onProgress followed by
     * onFinished.
     */
    public interface AudioRecorderEvent {
        void onStartRecord();

        void onProgress(long elapsedPeriodSecond, long totalPeriodSecond, byte[] audioBuffer);

        void onCancelled();

        void onFinished(byte[] audioBuffer);

        void onCurrentVolume(double volumeByDB);
    }
}
