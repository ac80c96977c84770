/*
 * Stores the security mode as an integer in the shared "Settings" file; getMode and setMode map
 * between that integer and Mode.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class ModeManager {
	private static SharedPreferences settings;
	private static String MODE_KEY = "security_mode";

	public static enum Mode {
		fingersFirst, passwordFirst, onlyPassword, facialFirst
	};

	public static Mode getMode(Context context) {
		settings = context.getSharedPreferences("Settings", 0);
		int modeIndex = settings.getInt(MODE_KEY, 0);
		// 0 gives fingersFirst, 1 gives passwordFirst, and any other value gives onlyPassword;
		// with nothing saved, the mode is fingersFirst.
		return modeIndex == 0 ? Mode.fingersFirst : modeIndex == 1 ? Mode.passwordFirst : modeIndex == 2
				? Mode.onlyPassword : Mode.onlyPassword;
	}

	public static void setMode(Context context, Mode selectMode) {
		settings = context.getSharedPreferences("Settings", 0);
		SharedPreferences.Editor edit = settings.edit();
		// onlyPassword and facialFirst both fall through to the final branch and store 2, so
		// facialFirst reads back as onlyPassword.
		if (selectMode == Mode.fingersFirst)
			edit.putInt(MODE_KEY, 0);
		else if (selectMode == Mode.passwordFirst)
			edit.putInt(MODE_KEY, 1);
		else
			edit.putInt(MODE_KEY, 2);

		edit.commit();
	}

}
