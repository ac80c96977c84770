/*
 * Stores the re-lock choice in the "Settings" SharedPreferences and decides whether a relock is
 * due. save records a Value's index and delay, sets the relock flag and, when the feature is
 * enabled, zeroes the unlock time. setUnLockTime stamps the current time at unlock. isNeedReLock
 * either compares the elapsed time with the chosen delay or, for screenLock, reads the flag. Each
 * write is committed immediately.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralaro.qplatform.R;

import utils.ReusableUtil;

public class ReLockTimeManager {
    private final String RelockSeconds = "RelockSeconds";
    private final String ReLockIidex = "ReLockIidex";

    private final String UnLockTime = "UnLockTime";
    private final String Relock = "RelockAfterScreenOn";
    private static ReLockTimeManager me = null;
    private final String TAG = ReLockTimeManager.class.getSimpleName();
    private Context context;
    private SharedPreferences settings;
    private SharedPreferences.Editor edit;

    private ReLockTimeManager(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        settings = context.getSharedPreferences("Settings", 0);
        edit = settings.edit();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance.
     */
    public static ReLockTimeManager getInstance(Context context) {
        if (me == null) {
            me = new ReLockTimeManager(context);
        }
        return me;
    }

    public int getSelectDelaySeconds() {
        return settings.getInt(RelockSeconds, Value.off.getSeconds());
    }

    public int getSelectIndex() {
        return settings.getInt(ReLockIidex, Value.off.getIndex());
    }

    /**
     * Saving a choice sets the relock flag and zeroes the unlock time, so the next isNeedReLock
     * check asks for a relock.
     */
    public void save(Value value) {
        edit.putInt(ReLockIidex, value.getIndex()).commit();
        edit.putInt(RelockSeconds, value.getSeconds()).commit();
        setOnRelock();
        resetUnLockTime();
    }


    /**
     * Reads the enabled flag under a key taken from a string resource rather than the key
     * constants above, with false as the default.
     */
    public boolean isEnable() {
        boolean isEnable = settings.getBoolean(context.getString(R.string.re_lock_time), false);
        ReusableUtil.Log(TAG, "isEnable." + isEnable);
        return isEnable;
    }

    /**
     * For screenLock, unlocking also clears the relock flag, so isNeedReLock returns false until
     * setOnRelock sets it again.
     */
    public void setUnLockTime() {
        if (this.isEnable()) {
            edit.putLong(UnLockTime, System.currentTimeMillis()).commit();
            setOffRelock();
        }
    }

    private void resetUnLockTime() {
        if (this.isEnable()) {
            edit.putLong(UnLockTime, 0).commit();
        }
    }

    private void setOffRelock() {
        if (this.isEnable() && this.getSelectIndex() == ReLockTimeManager.Value.screenLock.getIndex()) {
            context.getSharedPreferences("Settings", 0).edit().putBoolean(Relock, false).commit();
        }
    }


    /**
     * Starts from true, so a relock is needed when the feature is disabled or the choice is off.
     * Timed choices compare the milliseconds since unlock with the seconds field, which holds
     * milliseconds. Example: with ms60 and an unlock 45,000 ms ago, 45,000 <= 60,000, so no relock
     * is needed. After save the unlock time is 0, so the elapsed time is the full current epoch
     * value and a relock is needed.
     */
    public boolean isNeedReLock() {
        ReusableUtil.Log(TAG, "GetSelectIndex(context) = " + getSelectIndex());
        ReusableUtil.Log(TAG, "isEnable(context) = " + isEnable());
        ReusableUtil.Log(TAG, "isRelock(context) = " + isRelock());
        boolean isNeedRelock = true;
        if (isEnable()) {
            //use screen lock of OS
            if (this.getSelectIndex() == Value.screenLock.getIndex()) {
                isNeedRelock = isRelock();
            } else if (this.getSelectIndex() == Value.ms60.getIndex()) {
                long duration = System.currentTimeMillis() - this.getUnLockTime();
                if (duration <= Value.ms60.seconds) {
                    isNeedRelock = false;
                }
            } else if (this.getSelectIndex() == Value.ms300.getIndex()) {
                long duration = System.currentTimeMillis() - this.getUnLockTime();
                if (duration <= Value.ms300.seconds) {
                    isNeedRelock = false;
                }
            } else if (this.getSelectIndex() == Value.ms600.getIndex()) {
                long duration = System.currentTimeMillis() - this.getUnLockTime();
                if (duration <= Value.ms600.seconds) {
                    isNeedRelock = false;
                }
            }
        }

        return isNeedRelock;
    }

    public void setOnRelock() {
        edit.putBoolean(Relock, true).commit();
    }

    private long getUnLockTime() {
        return settings.getLong(UnLockTime, 0);
    }

    private boolean isRelock() {
        // Defaults to true, so a relock is needed until setUnLockTime clears the flag.
        boolean isRelock = settings.getBoolean(Relock, true);
        ReusableUtil.Log(TAG, "isRelock = " + isRelock);
        return isRelock;
    }

    public enum Value {
        off(0, 0, ""),
        screenLock(1, -1, ""),
        ms60(2, 60 * 1000, "1"),
        ms300(3, 300 * 1000, "5"),
        ms600(4, 600 * 1000, "10");

        private final int index;
        private final int seconds;
        private final String str;

        Value(int index, int seconds, String str) {
            this.index = index;
            this.seconds = seconds;
            this.str = str;
        }

        public int getIndex() {
            return index;
        }

        public int getSeconds() {
            return seconds;
        }

        public String getStr() {
            return str;
        }
    }
}
