/*
 * Lets the user choose the fingerprint device idle timeout from four presets. Save sends a resume
 * power command with the chosen minutes to the device through QDeviceManager, then stores the
 * preset's index and minutes in the shared "Settings" preferences. The two getters read those
 * values back and fall back to the m5 preset when nothing is saved.
 */
package com.bralaro.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elrevia.hardware.IFingerprintDevice;

import utils.ReusableUtil;

public class PowerControlManager {
	/**
	 * Each preset carries its position in the choice list, its minutes value and a display label;
	 * the second constructor argument is what getMins returns.
	 */
	public enum Value {

		m1(0, 1, "1"), m5(1, 5, "5"), m15(2, 15, "15"), m60(3, 60, "60");

		private final int index;
		private final String str;
		private final int mins;

		private Value(int index, int seconds, String str) {
			this.index = index;
			this.mins = seconds;
			this.str = str;
		}

		public int getIndex() {
			return index;
		}

		public int getMins() {
			return mins;
		}

		public String getStr() {
			return str;
		}

	}

	private static final String TAG = PowerControlManager.class
			.getSimpleName();
	private static final String DEVICE_SELECT_INDEX = "DEVICE_SELECT_INDEX";
	private static final String DEVICE_TIMEOUT_MINS = "DEVICE_TIMEOUT_MINS";
	
	public static int GetSelectDelayMins(Context context) {
		SharedPreferences _settings = context.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);

		// With nothing saved this returns 5, the minutes of m5.
		return _settings.getInt(DEVICE_TIMEOUT_MINS, Value.m5.getMins());
	}

	public static int GetSelectIndex(Activity activity) {
		SharedPreferences _settings = activity.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);

		// With nothing saved this returns 1, the index of m5.
		return _settings.getInt(DEVICE_SELECT_INDEX, Value.m5.getIndex());
	}

	public static void Save(Activity activity, Value t) {
		
		// The minutes are narrowed to short, which holds every preset since the largest is 60.
		boolean isPowerControlSuccess = QDeviceManager.getInstance(activity)
				.powerControl(IFingerprintDevice.PowerStatus.Resume, (short) t.getMins());
		ReusableUtil.Log(TAG, "powerControl." + IFingerprintDevice.PowerStatus.Resume + "."
		+t.getMins());
		ReusableUtil.Log(TAG, "powerControl.isPowerControlSuccess="
				+ isPowerControlSuccess);

		// The preferences are written whether or not powerControl succeeded; its result is only
		// logged.
		SharedPreferences _settings = activity.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _settings.edit();
		// Index and minutes go into one commit, so the stored selection and its timeout stay
		// paired.
		_editor.putInt(DEVICE_SELECT_INDEX, t.getIndex());
		_editor.putInt(DEVICE_TIMEOUT_MINS, t.getMins());
		_editor.commit();

	}

}
