/*
 * Keeps static, process-wide lists of launchable apps sorted into four groups (own products,
 * recommended, strongly recommended, general), each entry carrying a lock flag read from the
 * "BlackList" shared preferences. init must run first: it opens the preferences, builds the lists
 * once from a launcher query and then adds three packages by name. After that, package added and
 * removed broadcasts add or drop entries, and every registered observer is then told with a null
 * argument. Broadcasts that arrive before the lists exist are ignored.
 */
package com.bralaro.qplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bralaro.applock.AppsModel;
import com.elrevia.software.patterns.Observable;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.ReusableUtil;

public class PackageMonitor extends BroadcastReceiver implements Observable{
	private final static String TAG = PackageMonitor.class.getSimpleName();

	// Singleton
	private static PackageMonitor _packageMonitor;

	/**
	 * Holds the models whose package is in _white_list_hash_table.
	 */
	public static List<AppsModel> _fingerprintsAppsModel;
	private static List<String> _recommendFilterList;
	public static List<AppsModel> _recommendAppsModel;
	private static List<String> _stronglyRecommendFilterList;
	public static List<AppsModel> _stronglyRecommendAppsModel;
	public static List<AppsModel> _generalAppsModel;
	/**
	 * settings and edit are assigned only in init, and every list-building method reads them, so
	 * init must come before any of them.
	 */
	public static SharedPreferences settings;
	public static SharedPreferences.Editor edit;
	/**
	 * Tested first in the grouping chains, so a package listed here and in another filter goes
	 * only into the fingerprints list.
	 */
	static List<String> _white_list_hash_table;
	public static List<String> products;
	// Packages locked the first time they are seen
	private static List<String> _lock_by_default_filter;

	/**
	 * Static, so observers registered on any instance are shared and all receive notifyAll calls.
	 */
	private static List<Observer> _observers = new ArrayList<Observer>();

	static {
		ReusableUtil.Log(TAG, "static");

		_recommendFilterList = Arrays.asList(new String[] {
				"com.android.vending",
				"com.android.contacts",
				"com.sec.android.gallery3d",
				"com.android.email",
				"com.android.mms",		
				"com.sec.android.app.myfiles",
				"com.sec.android.app.camera",
		});

		_stronglyRecommendFilterList = Arrays.asList(new String[] {
				"com.android.settings",
				"com.sec.android.app.controlpanel",
				"com.android.packageinstaller",
		});

		_white_list_hash_table = Arrays.asList(new String[] {
				"com.bralaro.qplatform",
				"com.bralaro.qmanager",
		});
		
		products = Arrays.asList(new String[] {
				"com.bralaro.qplatform",
				"com.bralaro.qmanager",
				"info.bralaro.otr.app.im",
		});

		// The first three overlap the strongly recommended filter and the last two the recommended
		// one; loadApp applies this filter to any group, while appPackage defaults only strongly
		// recommended packages to locked.
		_lock_by_default_filter = Arrays.asList(new String[] {
				"com.android.settings",
				"com.sec.android.app.controlpanel",
				"com.android.packageinstaller",
				"com.sec.android.gallery3d",
				"com.sec.android.app.myfiles",
		});
	}

	public PackageMonitor() {
		ReusableUtil.Log(TAG, "PackageMonitor");
	}

	public void init(Context context) {
		ReusableUtil.Log(TAG, "init");
		try {
			PackageManager pm = context.getPackageManager();

			settings = context.getSharedPreferences("BlackList", 0);
			edit = settings.edit();

			// loadApp returns at once when _generalAppsModel already exists, so a second init only
			// reopens the preferences and repeats the three appPackage calls.
			PackageMonitor.loadApp(pm);

			// add qpad
			PackageMonitor.appPackage(pm, "com.bralaro.qplatform");
			// add go setting manager
			PackageMonitor.appPackage(pm, "com.sec.android.app.controlpanel");
			// add package installer
			PackageMonitor.appPackage(pm, "com.android.packageinstaller");
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}

	/**
	 * The context is not used; callers still need init to load anything.
	 */
	public static PackageMonitor getInstance(Context context) {
		ReusableUtil.Log(TAG, "getInstance");
		if (_packageMonitor == null) {
			_packageMonitor = new PackageMonitor();
		}
		return _packageMonitor;
	}

	private static void loadApp(final PackageManager pm) {
		if (_generalAppsModel == null) {
			_generalAppsModel = new ArrayList<AppsModel>();

			_recommendAppsModel = new ArrayList<AppsModel>();
			_stronglyRecommendAppsModel = new ArrayList<AppsModel>();

			// finger prints
			_fingerprintsAppsModel = new ArrayList<AppsModel>();

			// get each launcher activity
			Intent mainIntent;
			// ACTION_MAIN with CATEGORY_LAUNCHER matches the activities shown in the launcher, so
			// packages without one are not seen here.
			mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);// "android.intent.category.LAUNCHER"

			// pkgAppsList contains the launcher activities
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent,
					0);
			for (final ResolveInfo info : pkgAppsList) {
				AppsModel am = new AppsModel();
				// get information about the package from its label
				final String title = info.activityInfo.loadLabel(pm).toString();
				// get information about the package from its package name
				final String pkgName = info.activityInfo.packageName;
				final String activityName = info.activityInfo.name;
				// set the package name
				am.setPackage_Name(pkgName);
				// set the application's icon
				am.setActivity_Icon(info.activityInfo.loadIcon(pm));
				// set the activity name
				am.setActivity_Name(activityName);
				// set the label in the default label position
				am.setLabel(title);

				// A missing key or any value other than "lock" counts as unlocked.
				am._isLocked = settings.getString(pkgName, "unlock").equals(
						"lock") ? true : false;

				// Writes "lock" only when the package has no stored key at all. Example: no entry
				// for com.android.settings gives "lock" and _isLocked true, but a stored "unlock"
				// keeps it false, so a user's later choice survives.
				if (_lock_by_default_filter
						.contains(pkgName)
						&& !settings.contains(pkgName)) {
					edit.putString(pkgName, "lock");
					am._isLocked = true;
				}

				// A package can expose several launcher activities; the name comparison keeps only
				// the first one seen in its group.
				if (_white_list_hash_table.contains(pkgName)) {
					List<String> f = new ArrayList<String>();
					for (AppsModel model : PackageMonitor._fingerprintsAppsModel) {
						f.add(model.getPackage_Name());
					}
					if (!f.contains(pkgName)) {
						PackageMonitor._fingerprintsAppsModel.add(am);
					}
				} else if (_recommendFilterList.contains(pkgName)) {
					List<String> f = new ArrayList<String>();
					for (AppsModel model : _recommendAppsModel) {
						f.add(model.getPackage_Name());
					}
					if (!f.contains(pkgName)) {
						_recommendAppsModel.add(am);
					}
				} else if (_stronglyRecommendFilterList.contains(pkgName)) {
					List<String> f = new ArrayList<String>();
					for (AppsModel model : _stronglyRecommendAppsModel) {
						f.add(model.getPackage_Name());
					}
					if (!f.contains(pkgName)) {
						_stronglyRecommendAppsModel.add(am);
					}
				} else {
					List<String> f = new ArrayList<String>();
					for (AppsModel model : _generalAppsModel) {
						f.add(model.getPackage_Name());
					}
					if (!f.contains(pkgName)) {
						_generalAppsModel.add(am);
					}
				}
			}
			// Commits in one batch every default lock queued in the loop.
			edit.commit();
		}
	}

	/**
	 * Builds the model from ApplicationInfo rather than a launcher activity, so the activity name
	 * is the application class name, which is null when the app declares none. Duplicates are
	 * checked with contains on the new model, which depends on AppsModel equality, not on the
	 * package name comparison loadApp uses.
	 */
	private static void appPackage(PackageManager pm, String pkgName) {

		try {

			final AppsModel am = new AppsModel();

			// Throws NameNotFoundException for a package that is not installed; the catch below
			// logs it and nothing is added.
			final ApplicationInfo appInfo = pm.getApplicationInfo(pkgName,
					PackageManager.GET_META_DATA);
			final String title = appInfo.loadLabel(pm).toString();

			am.setLabel(title);
			am.setActivity_Name(appInfo.name);
			am.setPackage_Name(pkgName);
			am.setActivity_Icon(appInfo.loadIcon(pm));

			am._isLocked = settings.getString(pkgName, "unlock").equals("lock") ? true
					: false;

			if (_white_list_hash_table.contains(pkgName)) {

				if (!_fingerprintsAppsModel.contains(am)) {
					_fingerprintsAppsModel.add(am);
				}
			} else if (_recommendFilterList.contains(pkgName)) {

				if (!_recommendAppsModel.contains(am)) {
					_recommendAppsModel.add(am);
				}
			} else if (_stronglyRecommendFilterList.contains(pkgName)) {
				// Same first-seen rule as loadApp, applied here only to the strongly recommended
				// group.
				if (!settings.contains(pkgName)) {
					edit.putString(pkgName, "lock");
					am._isLocked = true;
				}

				if (!_stronglyRecommendAppsModel.contains(am)) {
					_stronglyRecommendAppsModel.add(am);
				}
			} else {

				if (!_generalAppsModel.contains(am)) {
					_generalAppsModel.add(am);
				}
			}
			edit.commit();
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}

	private static void changePackage(String pkgName) {
	}

	private static void removePackage(String pkgName) {
		try {

			ReusableUtil.Log(TAG, "packageName = " + pkgName);
			List<AppsModel> removeList = new ArrayList<AppsModel>();
			for (AppsModel model : _fingerprintsAppsModel) {
				if (model.getPackage_Name().equals(pkgName)) {
					ReusableUtil.Log(TAG, "remove = " + pkgName);
					removeList.add(model);
				}
			}
			ReusableUtil.Log(TAG, "_fingerprintsAppsModel before = " + _fingerprintsAppsModel.size());
			// Drops every fingerprint entry with that package name, not just the first.
			_fingerprintsAppsModel.removeAll(removeList);
			ReusableUtil.Log(TAG, "_fingerprintsAppsModel after = " + _fingerprintsAppsModel.size());

			// Recommended and strongly recommended apps live only in their own lists.
			List<AppsModel> apps = new ArrayList<AppsModel>(_generalAppsModel);
			apps.addAll(_recommendAppsModel);
			apps.addAll(_stronglyRecommendAppsModel);
			// Only the first match is removed before the break; the target list is chosen from the
			// filter lists, not from the list where the match was found.
			for (AppsModel model : apps) {
				if (model.getPackage_Name().equals(pkgName)) {
					if (_recommendFilterList.contains(pkgName)) {
						_recommendAppsModel.remove(model);
					} else if (_stronglyRecommendFilterList.contains(pkgName)) {
						_stronglyRecommendAppsModel.remove(model);
					} else {
						_generalAppsModel.remove(model);
					}
					break;
				}
			}
		} catch (Exception e) {
			ReusableUtil.Log(TAG, e);
		}
	}

	/**
	 * A package broadcast carries a URI like "package:com.example.app", whose scheme-specific part
	 * is "com.example.app"; with no data the result is null.
	 */
	private String getPackageName(Intent intent) {
		Uri uri = intent.getData();
		String pkg = uri != null ? uri.getSchemeSpecificPart() : null;
		return pkg;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The lists exist only after init has run loadApp, so this also ensures settings and edit
		// are set.
		if (_generalAppsModel == null) {
			return;
		}

		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			try {
				// A null package name makes appPackage fail inside its own try, where it is logged
				// and nothing is added.
				appPackage(context.getPackageManager(), getPackageName(intent));

				// Observers get null, not the intent, so they must reread the static lists
				// themselves.
				notifyAll(null);
			} catch (Exception e) {
				ReusableUtil.Log(TAG, e);
			}
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			String pkgName = getPackageName(intent);
			changePackage(pkgName);

			notifyAll(null);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			String pkgName = getPackageName(intent);
			removePackage(pkgName);

			notifyAll(null);
		}
	}

	@Override
	public void register(Observer observer) {
		_observers.add(observer);
	}

	@Override
	public void unregister(Observer observer) {
		_observers.remove(observer);
	}

	@Override
	public void notifyAll(Object obj) {
		// Observers are called in registration order on the thread that calls this method.
		for (Observer _observer : _observers) {
			_observer.update(obj);
		}
	}
}
