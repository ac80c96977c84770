/*
 * Decodes four WAV resources into PCM byte arrays and gives each one its own streaming AudioTrack,
 * so each clip can be started and stopped on its own by the sound IDs defined in SoundPoolManager.
 * The constructor loads all four up front. play resets a track through stop, writes the whole clip
 * and then starts it. release stops and frees every track that is still present.
 */
package com.bralaro.manager;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bralaro.qplatform.R;

import java.io.IOException;

import utils.ReusableUtil;

public class TrackPlayer {
    private String TAG = getClass().getSimpleName();
    /**
     * These are the raw audio payloads from WavFile, and each is written in full into its matching
     * track on every play.
     */
    private byte[] _correctSound;
    private byte[] _incorrectSound;
    private byte[] _swipeSound;
    private byte[] _scanSound;
    private Context context;
    private AudioTrack correctSound;
    private AudioTrack incorrectSound;
    private AudioTrack swipeSound;
    private AudioTrack scanSound;

    /**
     * Each init call fills one byte array and one track; if one throws IOException, the remaining
     * clips are not built and the constructor fails.
     */
    public TrackPlayer(Context context) throws IOException {
        this.context = context;
        init(0);
        init(1);
        init(3);
        init(2);
    }

    /**
     * IDs other than the four constants create a WavFile but load nothing.
     */
    private void init(int soundID) throws IOException {
        WavFile wav = new WavFile(context);
        int minBuffer = 0;
        WavFile.WavInfo info = null;
        if (soundID == SoundPoolManager.CORRECT_SOUND) {
            wav.parser(R.raw.correct);
            info = wav.getWavInfo();
            _correctSound = info.wavData;
            // The buffer is raised to the clip length when the platform minimum is smaller, so the
            // full clip fits in a single write before play starts draining it. For a 3528-byte
            // minimum and a 20000-byte clip the track gets 20000 bytes, and a negative error code
            // from getMinBufferSize also gives way to the clip length.
            minBuffer = AudioTrack.getMinBufferSize(info.sampleRate, channelConfig(info.channelCount), info.encoding);
            if (minBuffer < _correctSound.length)
                minBuffer = _correctSound.length;
            correctSound = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate,
                    channelConfig(info.channelCount), info.encoding, minBuffer, AudioTrack.MODE_STREAM);
        } else if (soundID == SoundPoolManager.INCORRECT_SOUND) {
            wav.parser(R.raw.incorrect);
            info = wav.getWavInfo();
            _incorrectSound = info.wavData;
            minBuffer = AudioTrack.getMinBufferSize(info.sampleRate, channelConfig(info.channelCount), info.encoding);
            if (minBuffer < _incorrectSound.length)
                minBuffer = _incorrectSound.length;
            incorrectSound = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate,
                    channelConfig(info.channelCount), info.encoding, minBuffer, AudioTrack.MODE_STREAM);
        } else if (soundID == SoundPoolManager.SWIPE_SOUND) {
            wav.parser(R.raw.swipe);
            info = wav.getWavInfo();
            _swipeSound = info.wavData;
            minBuffer = AudioTrack.getMinBufferSize(info.sampleRate, channelConfig(info.channelCount), info.encoding);
            if (minBuffer < _swipeSound.length)
                minBuffer = _swipeSound.length;
            swipeSound = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate,
                    channelConfig(info.channelCount), info.encoding, minBuffer, AudioTrack.MODE_STREAM);
        } else if (soundID == SoundPoolManager.SCANBAR_SOUND) {
            wav.parser(R.raw.scan);
            info = wav.getWavInfo();
            _scanSound = info.wavData;
            minBuffer = AudioTrack.getMinBufferSize(info.sampleRate, channelConfig(info.channelCount), info.encoding);
            if (minBuffer < _scanSound.length)
                minBuffer = _scanSound.length;
            scanSound = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate,
                    channelConfig(info.channelCount), info.encoding, minBuffer, AudioTrack.MODE_STREAM);
        }

    }

    /**
     * A count of 1 gives mono, and every other count, including 2 or more, is mapped to stereo.
     */
    private static int channelConfig(int channelCount) {
        return channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    /**
     * Reports whether the track was constructed successfully, not whether it is playing. Unknown
     * IDs return 0, the value of AudioTrack.STATE_UNINITIALIZED, so stop skips them.
     */
    private int getStatus(int soundID) {
        int status = 0;
        if (soundID == SoundPoolManager.CORRECT_SOUND) {
            status = correctSound.getState();
        } else if (soundID == SoundPoolManager.INCORRECT_SOUND) {
            status = incorrectSound.getState();
        } else if (soundID == SoundPoolManager.SWIPE_SOUND) {
            status = swipeSound.getState();
        } else if (soundID == SoundPoolManager.SCANBAR_SOUND) {
            status = scanSound.getState();
        }
        return status;
    }

    public void play(int soundID) {
        ReusableUtil.Log(TAG, "Play SoundID = " + soundID);
        // Stopping first discards any earlier data still queued, so a repeated play restarts the
        // clip instead of appending to it.
        stop(soundID);
        if (soundID == SoundPoolManager.CORRECT_SOUND) {
            correctSound.write(_correctSound, 0, _correctSound.length);
            correctSound.play();
        } else if (soundID == SoundPoolManager.INCORRECT_SOUND) {
            incorrectSound.write(_incorrectSound, 0, _incorrectSound.length);
            incorrectSound.play();
        } else if (soundID == SoundPoolManager.SWIPE_SOUND) {
            swipeSound.write(_swipeSound, 0, _swipeSound.length);
            swipeSound.play();
        } else if (soundID == SoundPoolManager.SCANBAR_SOUND) {
            scanSound.write(_scanSound, 0, _scanSound.length);
            scanSound.play();
        }
    }

    public void stop(int soundID) {
        // Any exception, such as one from a track that was nulled by release, is logged and
        // swallowed here.
        try {
            if (getStatus(soundID) == AudioTrack.STATE_INITIALIZED) {
                if (soundID == SoundPoolManager.CORRECT_SOUND) {
                    // flush comes after stop because AudioTrack only discards queued data while
                    // the track is stopped or paused.
                    correctSound.stop();
                    correctSound.flush();
                } else if (soundID == SoundPoolManager.INCORRECT_SOUND) {
                    incorrectSound.stop();
                    incorrectSound.flush();
                } else if (soundID == SoundPoolManager.SWIPE_SOUND) {
                    swipeSound.stop();
                    swipeSound.flush();
                } else if (soundID == SoundPoolManager.SCANBAR_SOUND) {
                    scanSound.stop();
                    scanSound.flush();
                }
            }
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex.getMessage());
        }
    }

    /**
     * Each track is nulled after release, so a second call skips it, and the stop ID used in each
     * block matches the field that block frees.
     */
    public void release() {
        if (null != correctSound) {
            stop(0);
            correctSound.release();
            correctSound = null;
            _correctSound = null;
        } if (null != incorrectSound) {
            stop(1);
            incorrectSound.release();
            incorrectSound = null;
            _incorrectSound = null;
        } if (null != swipeSound) {
            stop(3);
            swipeSound.release();
            swipeSound = null;
            _swipeSound = null;
        } if (null != scanSound) {
            stop(2);
            scanSound.release();
            scanSound = null;
            _scanSound = null;
        }
    }

}
