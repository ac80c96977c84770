/*
 * Offers a SoundPool-style play and stop interface but routes playback to a TrackPlayer, gated by
 * a sound-effects preference. The preference is read once at construction and then kept current by
 * listening for changes to the same "Settings" file. release undoes that registration and frees
 * the player.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;

import com.bralaro.qplatform.R;

import java.io.IOException;

public class SoundPoolManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These IDs are the values TrackPlayer uses to choose which clip to play.
     */
    public static final int CORRECT_SOUND = 0;
    public static final int INCORRECT_SOUND = 1;
    public static final int SCANBAR_SOUND = 2;
    public static final int SWIPE_SOUND = 3;
    private Context _context;
    private int[] _soundRes = new int[4];
    private boolean _enableSound;
    private SoundPool _snd;
    private SharedPreferences _settings;
    private TrackPlayer player = null;

    public SoundPoolManager(Context context) {
        _context = context;
        _settings = _context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        _settings.registerOnSharedPreferenceChangeListener(this);
        _enableSound = _settings.getBoolean(context.getString(R.string.sound_effects), true);

        // If the player cannot be built, player stays null and play and stop do nothing.
        try {
            player = new TrackPlayer(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release(){
        _settings.unregisterOnSharedPreferenceChangeListener(this);
        if(player!=null){
            player.release();
            player=null;
        }

    }

    /**
     * Only soundID is passed on, and the same ID is returned, so callers can later hand it to
     * stop.
     */
    public int play(int soundID, float leftVolume, float rightVolume, int priority, int loop,
            float rate) {
        if(player!=null && _enableSound){
            player.play(soundID);
        }
        return soundID;
    }

    public void stop(int streamID) {
        if(player!=null){
            player.stop(streamID);
        }
    }

    public int load(Context context, int resId, int priority) {
        return 0;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the key named by the sound_effects resource updates the flag, which defaults to
        // true if the value is missing.
        if (_context.getString(R.string.sound_effects).compareTo(key) == 0) {
            _enableSound = sharedPreferences.getBoolean(key, true);
        }
    }

    public int[] getSoundRes() {
        return _soundRes;
    }
}
