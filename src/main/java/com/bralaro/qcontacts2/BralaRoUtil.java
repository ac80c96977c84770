/*
 * Static helpers used across the app: a connectivity check, Base64 and PEM text forms of RSA keys,
 * append-only text files in a "bralaro" folder on external storage, and toasts posted to the UI
 * thread. genDongleMappingOnSD writes one "accountId,serialNo" line per call, and getAccountId
 * later scans those lines. isAcountIdMapped only checks that the mapping file exists.
 * showToastOnThread works only after setDisplayingActivity has stored an activity. The public
 * static fields hold process-wide settings and session strings that any class can read or change.
 */
package com.bralaro.qcontacts2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

class BralaRoUtil {
	public static String SUPPORT_XMPP_ADDRESS = "support@xmpp.example";
	public static boolean ENABLE_DEBUGGER = false;
	public static boolean ENABLE_LOG = true;

	public static String XmppAddress = "";
	public static String XmppPassword = "";
	public static String SessionID = "";
	public static int TIMEOUT = 30000;

	private static Activity act = null;
	private static String theKey = "PLACEHOLDER_KEY";

	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network gives false.
	 */
	public static boolean isOnline(Context cx) {
		ConnectivityManager cm = (ConnectivityManager) cx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the PKCS#8 encoding through an RSA KeyFactory and Base64-encodes it on one line; any
	 * failure, such as a non-RSA key, is swallowed and "" is returned, so callers must treat an
	 * empty result as failure.
	 */
	public static String privateKeyToString(PrivateKey privateKey) {
		String ret = "";
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec spec = factory.getKeySpec(privateKey,
					PKCS8EncodedKeySpec.class);
			byte[] packed = spec.getEncoded();

			ret = Base64.encodeToString(packed, Base64.NO_WRAP);

		} catch (GeneralSecurityException e) {
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Same as privateKeyToString but with the X.509 encoding; any exception yields "".
	 */
	public static String publicKeyToString(PublicKey publicKey) {
		String ret = "";
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec spec = factory.getKeySpec(publicKey,
					X509EncodedKeySpec.class);
			byte[] packed = spec.getEncoded();

			ret = Base64.encodeToString(packed, Base64.NO_WRAP);

		} catch (GeneralSecurityException e) {
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Wraps an already-encoded body in BEGIN and END markers, labelled "RSA PRIVATE KEY" when
	 * isPrivate is true and "PUBLIC KEY" otherwise. No newlines are added, so the result is one
	 * line, e.g. "-----BEGIN PUBLIC KEY-----<body>-----END PUBLIC KEY-----".
	 */
	public static String toPemFormat(String body, boolean isPrivate) {

		String s = "PUBLIC KEY";
		if (isPrivate) { // it's private key
			s = "RSA PRIVATE KEY";

		}

		StringBuffer sb = new StringBuffer();
		String temp = "-----BEGIN " + s + "-----";
		sb.append(temp);

		sb.append(body);

		temp = "-----END " + s + "-----";
		sb.append(temp);
		return sb.toString();

	}

	/**
	 * Appends the string as a new line to pkey.txt in the bralaro folder and creates the folder if
	 * needed; earlier lines are kept and I/O errors are only printed.
	 */
	public static void savePrivateKeyFile(String pKey) {

		try {
			File root = new File(Environment.getExternalStorageDirectory(),
					"bralaro");
			if (!root.exists()) {
				root.mkdirs();
			}
			File gpxfile = new File(root, "pkey.txt");

			BufferedWriter bW = new BufferedWriter(new FileWriter(gpxfile, true));
			bW.write(pKey);
			bW.newLine();
			bW.flush();
			bW.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends one "accountId,serialNo" line per call, so calling twice for the same serial leaves
	 * duplicate lines, and getAccountId returns the first one.
	 */
	public static void genDongleMappingOnSD(long accountId, String serialNo) {

		try {
			File root = new File(Environment.getExternalStorageDirectory(),
					"bralaro");
			if (!root.exists()) {
				root.mkdirs();
			}
			File gpxfile = new File(root, "dongle_mapping_table.txt");

			BufferedWriter bW = new BufferedWriter(new FileWriter(gpxfile, true));
			bW.write(accountId + "," + serialNo);
			bW.newLine();
			bW.flush();
			bW.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reports only whether the mapping file exists, not whether any line holds a given serial.
	 */
	public static boolean isAcountIdMapped() {

		File root = new File(Environment.getExternalStorageDirectory(),
				"bralaro");
		File gpxfile = new File(root, "dongle_mapping_table.txt");
		if (gpxfile.exists()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns the account id from the first line whose second comma field equals serialNum, or -1
	 * if none does; for the line "42,ABC" and serialNum "ABC" it returns 42. A missing file, a
	 * line without a comma or a non-numeric id makes it throw.
	 */
	public static long getAccountId(String serialNum) throws IOException {

		File root = new File(Environment.getExternalStorageDirectory(),
				"bralaro");
		File gpxfile = new File(root, "dongle_mapping_table.txt");
		FileReader fileReader = new FileReader(gpxfile);
		BufferedReader bufferedReader = new BufferedReader(fileReader);

		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				String[] val = line.split(",");
				if (val[1].equals(serialNum)) {
					return Long.parseLong(val[0]);
				}

			}
		} finally {
			// The finally block closes the reader even when the return inside the loop leaves
			// early.
			bufferedReader.close();
		}

		return -1;
	}

	/**
	 * Keeps the activity whose UI thread showToastOnThread posts to, until another call replaces
	 * it.
	 */
	public static void setDisplayingActivity(Activity activity) {
		act = activity;
	}

	/**
	 * Posts the toast to the stored activity's UI thread so background threads can call it; with
	 * no stored activity it only logs.
	 */
	public static void showToastOnThread(final Context context, final String message) {
		if (act != null) {
			act.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				}
			);
		} else {
			Log.i("BralaRoUtil", "Cannot show toast");
		}
	}
	
	/**
	 * Copies the stream in 100-byte chunks until read returns zero or less and returns every byte
	 * read; the stream is left open.
	 */
	public static byte[] input2byte(InputStream inStream)
			throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		while ((rc = inStream.read(buff, 0, 100)) > 0) {
			swapStream.write(buff, 0, rc);
		}
		byte[] in2b = swapStream.toByteArray();
		return in2b;
	}
	/**
	 * Like showToastOnThread but takes the activity as an argument and uses its application
	 * context.
	 */
	public static void showToast(final Activity act, final String message) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(act.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
