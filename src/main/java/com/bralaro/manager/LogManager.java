/*
 * Dumps the logcat buffer to log.txt on external storage and offers the file through a share
 * chooser. clearLog empties the logcat buffer, so a later sendLog captures only lines written
 * after that. Failures anywhere are logged and swallowed, so callers receive no error.
 */
package com.bralaro.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import utils.ReusableUtil;

public class LogManager {
	private final static String TAG = LogManager.class.getSimpleName();

	/**
	 * Resolved once when the class loads; writing and sharing both use this path.
	 */
	private static String logFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "log.txt";

	public static void clearLog(Activity activity) {
		ReusableUtil.Log(TAG, "clearLog");
		try {
			Runtime.getRuntime().exec("logcat -c");
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}

	public static void sendLog(Activity activity) {
		ReusableUtil.Log(TAG, "printLog");

		Process process = null;
		BufferedReader bufferedReader = null;
		PrintWriter printWriter = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d -v time *:I");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			printWriter = new PrintWriter(logFilePath);

			ReusableUtil.Log(TAG, "write log start");

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				printWriter.println(line);
			}
			printWriter.flush();
			printWriter.close();

			bufferedReader.close();
			process.destroy();
			ReusableUtil.Log(TAG, "write log end");
			// Sharing starts only after the file is fully written and closed; any exception
			// earlier in the method skips sharing.
			shareImp(activity);
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		} finally {
			// These closes cover the exception path; on success, the resources were already closed
			// above.
			if (printWriter != null) {
				printWriter.close();
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					ReusableUtil.Log(TAG, e);
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
	}

	private static void shareImp(Activity activity) {
		ReusableUtil.Log(TAG, "shareImp");
		
		try {

			String type = "application/octet-stream";
			
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(type);
			// One share intent is built for each app that accepts ACTION_SEND with this type, and
			// each is pinned to that app's package.
			List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);

			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
				targetedShareIntent.setType(type);
				targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(logFilePath)));
				targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Send Log");
				targetedShareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@vendor.example"});
				targetedShareIntent.setPackage(packageName);
				targetedShareIntents.add(targetedShareIntent);
			}

			// The first app becomes the chooser's main target, and the rest are passed as initial
			// intents. If no app matched, remove(0) throws and the exception is only logged.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Send Log...");
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			activity.startActivity(chooserIntent);

		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}

}
