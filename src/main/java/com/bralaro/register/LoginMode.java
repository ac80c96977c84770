package com.bralaro.register;

/**
 * Fixed integer values, 0 to 3, for the four login modes.
 */
class LoginMode {
	public static int none = 0;
	public static int mobile = 1;
	public static int email = 2;
	public static int dongle = 3;
}
