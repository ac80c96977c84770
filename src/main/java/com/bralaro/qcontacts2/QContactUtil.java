/*
 * Runs the contacts sync feature: it creates the sync account and its periodic schedule, lets the
 * user pick an interval, requests manual syncs and stores the contacts that have public keys. The
 * chosen interval index and the launch flag live in the "Settings" preferences, and the index
 * saved under "current" is the same index into interval. Contacts with keys are saved twice, as
 * joined strings in preferences and as a serialized list in the app directory that
 * getHasPublicKeyContacts reads back. One static ring dialog is opened by showRingDialog and
 * closed by dismissRingProgressDialog or after a minute.
 */
package com.bralaro.qcontacts2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import utils.ReusableUtil;

public class QContactUtil {
	static final String TAG = "ray";
	/**
	 * Only one ring dialog is tracked; a second showRingDialog overwrites this reference.
	 */
	private static AlertDialog ringProgressDialog;
	public static final String SYNC_ERROR = "SYNC_ERROR";
	public static final String SYNC_START = "SYNC_START";
	public static final String SYNC_FINISHED = "SYNC_FINISHED";
	private static final String PREF_SETUP_COMPLETE = "setup_complete";
	public static final String ACCOUNT_TYPE = "com.bralaro.qcontacts2";
	public static final String ACCOUNT_NAME = "SYNC";

	public static final String Exception = "Exception";
	public static final String Settings = "Settings";

	private static final String KEY_IS_FIRST_RUN = "KEY_IS_FIRST_RUN";

	private static final String KEY_DISPLAY_NAMES = "KEY_DISPLAY_NAMES";
	private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
	private static final String KEY_NICK_NAMES = "KEY_NICK_NAMES";
	/**
	 * Separator placed after each entry in the joined preference strings, so entries must not
	 * contain this character.
	 */
	private static String sp = "’";

	/**
	 * Preference key under which the chosen interval index is stored.
	 */
	public static String current = "current";
	/**
	 * Periodic sync periods in seconds: 10800 (3 h), 43200 (12 h) and 86400 (24 h); indexes 0 to 2
	 * match the three dialog choices in the same order.
	 */
	public static int[] interval = { 60 * 60 * 3, 60 * 60 * 12, 60 * 60 * 24 };

	/**
	 * Lists the three interval labels with the saved index pre-selected, or 0 if none is saved. A
	 * pick saves the index, reschedules the periodic sync and finishes the activity; cancel and
	 * dismiss also finish it, so the hosting activity should exist only for this dialog.
	 */
	public static void showSetSyncIntervalDialog(final Activity activity) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		builderSingle.setIcon(R.drawable.ic_launcher_qmanager_72);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				activity, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add(activity.getString(R.string.hours_3));
		arrayAdapter.add(activity.getString(R.string.hours_12));
		arrayAdapter.add(activity.getString(R.string.hours_24));

		builderSingle.setNegativeButton(activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
		SharedPreferences settings = activity.getSharedPreferences(Settings, 0);
		final SharedPreferences.Editor edit = settings.edit();
		int current = settings.getInt(QContactUtil.current, 0);
		builderSingle.setSingleChoiceItems(arrayAdapter, current,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						edit.putInt(QContactUtil.current, which).commit();
						QContactUtil.setSyncInterval(which, activity);
						dialog.dismiss();
						activity.finish();
					}
				});
		// show() returns the dialog on which the dismiss listener is set, so finish() can run a
		// second time after a pick or cancel.
		builderSingle.show().setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						activity.finish();
					}
				});
	}

	public static void CreateSyncAccount(Context context) {
		// Create account, if it's missing. (Either first run, or user has
		// deleted account.)
		Account account = CreateAccountService.GetAccount(context);
		AccountManager accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		// addAccountExplicitly returns false when the account already exists, so the sync settings
		// are applied only on first creation, with the three-hour period at interval[0].
		if (accountManager.addAccountExplicitly(account, null, null)) {

			ContentResolver.setIsSyncable(account, ACCOUNT_TYPE, 1);
			ContentResolver.setSyncAutomatically(account, ACCOUNT_TYPE, true);
			ContentResolver.addPeriodicSync(account, ACCOUNT_TYPE, new Bundle(),
					interval[0]);
		}
	}

	/**
	 * Because the extras bundle is always empty, addPeriodicSync replaces the account's existing
	 * period instead of adding a second one; index must be 0 to 2 or the array access throws.
	 */
	public static void setSyncInterval(int index, Context context) {
		Account account = CreateAccountService.GetAccount(context);
		ContentResolver.addPeriodicSync(account, ACCOUNT_TYPE, new Bundle(),
				interval[index]);
	}

	/**
	 * Requests an immediate manual, expedited sync only when contact updates are allowed in
	 * settings, and otherwise does nothing.
	 */
	public static void SyncContactList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(QContactUtil.Settings, 0);
		boolean isAllowUpdateContacts = settings.getBoolean(QConfig.isAllowUpdateContacts, false);
		if(isAllowUpdateContacts){
			Bundle b = new Bundle();
			b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(CreateAccountService.GetAccount(context),
					QContactUtil.ACCOUNT_TYPE, b);
		}		
	}

	/**
	 * Keeps the contacts whose getPublicKey is non-null and joins their names, their numbers and,
	 * under the nickname key, their numbers again, each followed by the separator; two contacts
	 * named Ann and Bob give "Ann’Bob’". All three keys are overwritten, so an empty input clears
	 * them. The filtered list is then serialized to file.
	 */
	public static void updateHasPublicKeyContact(Context context,
			ArrayList<MobilePhoneBook.Contact> contactsShouldBeUpdated) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Settings,
				0);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		StringBuffer _displayNames = new StringBuffer();
		StringBuffer _phoneNumbers = new StringBuffer();
		StringBuffer _nicknames = new StringBuffer();
		ArrayList<MobilePhoneBook.Contact> hasPublicKeyContacts = new ArrayList<MobilePhoneBook.Contact>();
		for (MobilePhoneBook.Contact contact : contactsShouldBeUpdated) {
			if (contact.getPublicKey() != null) {
				_displayNames.append(contact._displayName);
				_displayNames.append(sp);
				_phoneNumbers.append(contact._phoneNumber);
				_phoneNumbers.append(sp);
				_nicknames.append(contact._phoneNumber);
				_nicknames.append(sp);
				hasPublicKeyContacts.add(contact);
			}
		}
		// The three commits share one editor, which keeps its pending changes, so the last commit
		// writes all three values in any case.
		edit.putString(KEY_DISPLAY_NAMES, _displayNames.toString()).commit();
		edit.putString(KEY_PHONE_NUMBER, _phoneNumbers.toString()).commit();
		edit.putString(KEY_NICK_NAMES, _nicknames.toString()).commit();
		saveHasPublicKeyContaces(context, hasPublicKeyContacts);
	}

	/**
	 * Serializes the list to the file "hasPublicKeyContacts" in the app directory and replaces any
	 * earlier file; errors are only logged, and the file may be left partly written.
	 */
	private static void saveHasPublicKeyContaces(Context context,
			ArrayList<MobilePhoneBook.Contact> hasPublicKeyContacts) {
		FileOutputStream fos = null;
		try {
			String appPath = ReusableUtil.GetApplicationDirectory(context);
			String saveHasPublicKeyContactsPath = appPath + File.separator
					+ "hasPublicKeyContacts";
			fos = new FileOutputStream(
					saveHasPublicKeyContactsPath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(hasPublicKeyContacts);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Upper-cases the SIM country ISO code and returns the first field of the first "code,ISO"
	 * entry in country_codes whose second field matches; for an entry "X,AB" and SIM code "ab" it
	 * returns "X", and with no match it returns "".
	 */
	static String GetCountryZipCode(Context context) {
		String CountryZipCode = "";
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String CountryID = manager.getSimCountryIso().toUpperCase();
		String[] rl = context.getResources().getStringArray(R.array.country_codes);
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(CountryID.trim())) {
				CountryZipCode = g[0];
				break;
			}
		}
		return CountryZipCode;
	}

	/**
	 * Shows a cancelable message dialog titled with the app name and one ok button that only
	 * closes it.
	 */
	public static void showMsgDialog(Activity activity, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher_qmanager_72);
		builder.setTitle(R.string.app_name_qcontact);
		builder.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Reads back the list written by saveHasPublicKeyContaces; a missing or unreadable file gives
	 * an empty list, so the result is never null.
	 */
	public static Collection<? extends MobilePhoneBook.Contact> getHasPublicKeyContacts(
			Context context) {
		ArrayList<MobilePhoneBook.Contact> hasPublicKeyContacts = null;
		FileInputStream fis = null;

		try {
			String appPath = ReusableUtil.GetApplicationDirectory(context);
			String saveHasPublicKeyContactsPath = appPath + File.separator
					+ "hasPublicKeyContacts";

			fis = new FileInputStream(
					saveHasPublicKeyContactsPath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			hasPublicKeyContacts = (ArrayList<MobilePhoneBook.Contact>) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
			// The reset drops any partial result so callers always get a usable list.
			hasPublicKeyContacts = new ArrayList<MobilePhoneBook.Contact>();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return hasPublicKeyContacts;
	}

	/**
	 * Despite the key's name, true means setLaunched has run before; the default is false.
	 */
	public static boolean isLaunched(Context context) {
		return context.getSharedPreferences(Settings, 0).getBoolean(
				KEY_IS_FIRST_RUN, false);
	}

	/**
	 * Always stores true, whatever isFirstRun holds.
	 */
	public static void setLaunched(Context context, boolean isFirstRun) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Settings,
				0);
		sharedPreferences.edit().putBoolean(KEY_IS_FIRST_RUN, true).commit();
	}

	/**
	 * Shows a full-screen dialog with the sync layout and a syncing message that the user cannot
	 * cancel, then starts a thread that closes it after 60 seconds unless it was closed sooner.
	 */
	public static void showRingDialog(final Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity,
				com.bralaro.qplatform.R.style.Theme_Dialog);
		dialog.setInverseBackgroundForced(false);
		ringProgressDialog = dialog.show();
		ringProgressDialog.getWindow()
				.setLayout(dm.widthPixels, dm.heightPixels);
		ringProgressDialog.setContentView(R.layout.sync_layout);
		ringProgressDialog.setCancelable(false);
		TextView msgTextview = (TextView) ringProgressDialog
				.findViewById(R.id.text_msg);
		msgTextview.setText(R.string.sync_ing);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(60 * 1000);
				} catch (Exception e) {
				}
				dismissRingProgressDialog(activity);
			}
		}).start();
	}

	/**
	 * Does nothing when no dialog has been shown or the dialog is already hidden.
	 */
	public static void dismissRingProgressDialog(Activity activity) {
		if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
			ringProgressDialog.dismiss();
		}
	}
}
