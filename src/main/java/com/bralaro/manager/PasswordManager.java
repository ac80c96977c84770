/*
 * Keeps a local password, an encrypted secure token and a failed-attempt counter in the private
 * "Settings.PasswordManager" preferences. verify is the main path: it counts the attempt first,
 * decrypts the stored Base64 token with the account private key from QAccountManager, and compares
 * it with a key derived from the typed password. A match resets the counter, and a mismatch
 * records the time of failure. Every write goes through one shared Editor and commits
 * synchronously.
 */
package com.bralaro.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.elrevia.software.algorithm.Cipher.RSACipher;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordManager {
	private static PasswordManager me = null;
	private static PasswordManager instance = null;
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	private final String ERROR_TIMES = "ERROR_TIMES";
	private final String ERROR_DATE = "ERROR_DATE";
	private final String TAG = PasswordManager.class.getSimpleName();
	private Context context;
	private int waitDay = 1;
	private String KEY_FIRST_RUN = "KEY_FIRST_RUN";
	private String KEY_PASSWORD = "KEY_PASSWORD";
	private String KEY_SECURE_TOKEN = "KEY_SECURE_TOKEN";
 
	/**
	 * Returns one process-wide instance built on the first call; later calls get that same
	 * instance whatever context or accountId they pass.
	 */
	public static PasswordManager findPasswordManager(Context c, String accountId) {
		if (instance == null) {
			instance = new PasswordManager(c);
		}
		return instance;
	}

	/**
	 * The single Editor created here is reused by every writer, so each put is followed by its own
	 * commit.
	 */
	private PasswordManager(Context c) {
		this.context = c;
		settings = context.getSharedPreferences("Settings.PasswordManager",
				Context.MODE_PRIVATE);
		edit = settings.edit();
	}

	public int getErrorTimes() {
		return settings.getInt(ERROR_TIMES, 0);
	}

	public String getPassword() {
		return settings.getString(KEY_PASSWORD, "");
	}
	
	/**
	 * True only when a non-empty token string has been saved under KEY_SECURE_TOKEN.
	 */
	public boolean hasSecureToken() {
		return (settings.getString(KEY_SECURE_TOKEN, "").equals("") == false);
	}

	public void resetErrorTimes() {
		edit.putInt(ERROR_TIMES, 0).commit();
	}

	public void savePassword(String password) {
		edit.putString(KEY_PASSWORD, password);
		edit.commit();
	}
	
	public void saveSecureToken(String secureToken) {
		edit.putString(KEY_SECURE_TOKEN, secureToken);
		edit.commit();
	}

	public void cleanPassword() {
		edit.remove(KEY_PASSWORD).commit();
	}

	public void setFirstRun(boolean firstRun) {
		edit.putBoolean(KEY_FIRST_RUN, firstRun);
		edit.commit();
	}

	private AlertDialog resetPasswordDialog = null;

	private void showResetPasswordDialog() {
	}

	/**
	 * Runs PBKDF2-HMAC-SHA1 with the password as both key material and salt, 1024 iterations and a
	 * 128-bit length, giving 16 bytes.
	 */
	private static byte[] pbkSHA1Digest(String password) throws Exception {
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(),
				password.getBytes(), 1024, 128);

		SecretKeyFactory kFactory = SecretKeyFactory
				.getInstance("PBKDF2WithHmacSHA1");

		return kFactory.generateSecret(pbeKeySpec).getEncoded();
	}

	/**
	 * Builds the value verify compares against the decrypted token, so it must match exactly how
	 * that token was produced elsewhere. MD5 gives 16 bytes, which become 32 lowercase hex
	 * characters; those characters are both the PBKDF2 password and the salt, and the 1024
	 * iterations at 128 bits return 16 bytes.
	 */
	private byte[] passwordTransform(String password) throws Exception {
		byte[] md5_password = MessageDigest.getInstance("MD5").digest(
				password.getBytes());

		StringBuffer sb = new StringBuffer();
		for (byte b : md5_password) {
			// Formatting a byte with %02x treats it as unsigned and pads it to two digits, so -1
			// becomes "ff" and 10 becomes "0a".
			sb.append(String.format("%02x", b));
		}
		
		String md5_password_hex = sb.toString();

		PBEKeySpec pbeKeySpec = new PBEKeySpec(md5_password_hex.toCharArray(),
				md5_password_hex.getBytes(), 1024, 128);

		return (SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(pbeKeySpec)).getEncoded();
	}

	public boolean verify(String local_password) {
		boolean result = true;

		// The counter is incremented and committed before any check, so an attempt that throws
		// still counts; only a match sets it back to 0.
		int times = (settings.getInt(ERROR_TIMES, 0)) + 1;
		edit.putInt(ERROR_TIMES, times).commit();

		try {
			// The token is stored as Base64 and decoded here with flag 0 (DEFAULT) before RSA
			// decryption with the account private key.
			byte[] remote_cipher_token = Base64.decode(
					settings.getString(KEY_SECURE_TOKEN, ""), 0);
			QAccountManager qmAccount = QAccountManager.getInstance(context);
			byte[] remote_token = new RSACipher().decrypt(
					qmAccount.getPrivateKey(), remote_cipher_token);

			byte[] local_token = passwordTransform(local_password);
			
			// Arrays.equals requires equal length and equal bytes, so a token of any length other
			// than 16 bytes never matches.
			if (true == Arrays.equals(remote_token, local_token)) {
				resetErrorTimes();
			} else {
				// ERROR_DATE holds the epoch milliseconds of the last mismatch; a failure that
				// throws does not update it.
				edit.putLong(ERROR_DATE, new Date().getTime()).commit();
				result = false;
			}
		} catch (Exception e) {
			// A decode, decrypt or derivation failure returns false, and the attempt counted above
			// stays counted.
			Log.i("devuser", e.getMessage(), e);
			result = false;
		}
		return result;
	}

}
