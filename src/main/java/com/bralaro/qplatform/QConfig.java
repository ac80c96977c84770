/*
 * Gathers the app's shared constants in one class and its nested classes: string names used as
 * keys and broadcast actions, most of which equal their own identifier, plus request and result
 * codes, timer lengths, bit flags and package-name lists. Static initializer blocks fill the
 * package lists when the class is first loaded. A few fields are non-final statics that act as
 * process-wide mutable settings. GetUsingQMLoginAccountList is the only declared method, and it
 * builds a fresh list on every call.
 */
package com.bralaro.qplatform;

import java.util.ArrayList;
import java.util.List;

public class QConfig {
	/**
	 * A compile-time constant: javac inlines it into other classes that read it and can drop
	 * branches guarded by it, so a change only takes effect in classes that are recompiled.
	 */
	public static final boolean HasPicLockFeature = false;
	public static final String BlockedApplicatonPackageName = "BlockedApplicatonPackageName"; // 防止被執行的App
	public static final String CallongProcess = "CallongProcess";
	public static final String contactsPackageName = "com.android.contacts";
	public static final String FingerQSDKLicense = "YOUR_SDK_LICENSE";
	public static final String isCalling = "isCalling";
	public static final String isScreenLockMode = "isScreenLockMode";
	public static final String SelectedCountryCode = "SelectedCountryCode";
	public static final String SelectMode = "SelectMode";
	public static final String isLogin = "isLogin";
	public static final String isResetPasswordToLogin = "isResetPasswordToLogin";
	public static final String hasAdminAccess = "hasAdminAccess";
	public static final String DEBUG_STRING = ".Debug";
	/**
	 * 1000 * 60 is computed in int as 60000 and widened to long; read as milliseconds that is one
	 * minute, and WaitAuthTime below has the same value.
	 */
	public static final long WaitEnrollmentTime = 1000 * 60;
	public static final long WaitAuthTime = 1000 * 60;
	public static final String QLibExtraLoginAccountId = "QLibExtraLoginAccountId";
	// ConnectedBioPassDevices Info
	public static final String ConnectedBioPassDevices = "ConnectedBioPassDevices";
	// Screen Size
	public static final String ScreenWidth = "ScreenWidth";
	public static final String ScreenHeight = "ScreenHeight";
	// PicLock
	public static final String PicLockPosX = "PicLockPosX";
	public static final String PicLockPosY = "PicLockPosY";
	public static final String PicLockDecideNum = "PicLockDecideNum";
	public static final String PicLockBackgrouldResID = "PicLockBackgrouldResID";
	public static final String PicLockSettingData = "PicLockSettingData";

	public static final String DefaultSelectAuth = "DefaultSelectAuth";
	public static final String DEBUG_CLICK_CNT = "DEBUG_CLICK_CNT";
	public static final String IS_ENABLE_DEBUG_MODE = "IS_ENABLE_DEBUG_MODE";
	public static final String Tab = "Tab";
	public static final String FocusTagInRegister = "FocusTagInRegister";
	public static final String goToPage = "goToPage";
	public static final String TryToVerifyTimes = "TryToVerifyTimes";

	public static final String theLastTimeDongle = "theLastTimeDongle";

	/**
	 * Mutable and not final, so any class can add, remove or replace entries; the static block
	 * below fills it with three package names when the class is first loaded.
	 */
	public static List<String> callPackageList = new ArrayList<String>();
	static {
		callPackageList.add("com.android.phone");
		callPackageList.add("com.android.incallui");
		callPackageList.add("com.google.android.incallui");
	}

	/**
	 * Builds a new list on each call, so a caller that changes the returned list does not affect
	 * later calls; it holds one package name.
	 */
	public static List<String> GetUsingQMLoginAccountList() {
		List<String> loginAccountList = new ArrayList<String>();
		loginAccountList.add("com.bralaro.touchandshare");
		return loginAccountList;
	}

	/**
	 * Process-wide mutable flag, false until some code sets it; every reader in the process sees
	 * the same value.
	 */
	public static boolean samsung_fingerprint_enable = false;
	// Authorize Type
	public static final class AuthType {
		public static String Type = "AuthType";
		public static String Facial = "AuthFacial";
		public static String SamsungFingerprint = "AuthSamsungFingerprint";
		public static String BralaRoFingerprint = "AuthBralaRoFingerprint";
		public static String Voice = "AuthVoice";
	}

	/**
	 * The two codes are 100 and 101; SwitchToPassword is protected, so outside this package only
	 * subclasses of QResultCode can see it.
	 */
	public static class QResultCode {
		public static final int FingerVerifyTimeout = 100;
		protected static final int SwitchToPassword = 101;
	}

	/**
	 * Values 1, 2 and 3 are distinct, so a result callback that switches on the request code can
	 * tell the three requests apart; a new code must not reuse one of them.
	 */
	public static class QRequestCode {
		public static final int RequestPermission = 1;
		public static final int REQUEST_CODE_ENABLE_ADMIN = 2;
		public static final int FingerVerify = 3;
	}

	public static class QLib {
		// 輸入 Input
		public static final String QLIB_ACCOUNT_ID = "QLIB_ACCOUNT_ID";
		public static final String QLIB_PACKAGE_NAME = "QLIB_PACKAGE_NAME";
		public static final String QLIB_ACTION_TYPE = "QLIB_ACTION_TYPE";
		public static final String QLIB_COMMAND_ID = "QLIB_COMMAND_ID";
		public static final String QLIB_ANY_DEVICE = "QLIB_ANY_DEVICE";
		public static final String QLIB_MULIT_DEVICE = "QLIB_MULIT_DEVICE";
		public static final String QLIB_RESULT = "QLIB_RESULT";

		// 輸入 Action
		public static final String QLIB_ACTION_ENROL = "QLIB_ACTION_ENROL";
		public static final String QLIB_ACTION_AUTH = "QLIB_ACTION_AUTH";

		// 廣播名稱
		public static final String ACTION_QLIB_BROADCAST = "com.bralaro.qBroadcast";

		/**
		 * These two values carry a LOGIN infix that the field names lack, e.g. QLIB_DEVICE_TYPE is
		 * QLIB_LOGIN_DEVICE_TYPE, so code matching by string must use the value.
		 */
		public static final String QLIB_DEVICE_TYPE = "QLIB_LOGIN_DEVICE_TYPE";
		public static final String QLIB_DEVICE_MODEL = "QLIB_LOGIN_DEVICE_MODEL";
		/**
		 * 30000 and 240000, read as milliseconds, are 30 seconds and 4 minutes; the total is
		 * exactly 8 intervals (240000 / 30000 = 8).
		 */
		public static final long QLIB_TIMER_MillisInterval = 1000 * 30;
		public static final long QLIB_TIMER_MillisInFuture = 1000 * 60 * 4;

		public static final String QLIB_VERIFY_MULIT_DEVICE_SN = "QLIB_VERIFY_MULIT_DEVICE_SN";
		public static final String QLIB_VERIFY_MULIT_DEVICE_TYPE = "QLIB_VERIFY_MULIT_DEVICE_TYPE";
		public static final String QLIB_VERIFY_MULIT_DEVICE_MODEL = "QLIB_VERIFY_MULIT_DEVICE_MODEL";
	}

	public static class QBioError {
	}

	public static class QExtra {
		public static final String KEY_ACCOUNT_ID = "KEY_ACCOUNT_ID";
		public static final String KEY_SHOW_TITLEBAE = "KEY_SHOW_TITLEBAE";
		public static final String KEY_PATH = "KEY_PATH";
	}

	/**
	 * Mostly final action names; ACTION_FINGER_INDEX and ACTION_RESET_PASSWORD_SUCCESS are
	 * protected, visible only in this package and to subclasses.
	 */
	public static class QAction {
		// Finger Broadcast
		protected static final String ACTION_FINGER_INDEX = "ACTION_FINGER_INDEX";
		protected static final String ACTION_RESET_PASSWORD_SUCCESS = "ACTION_RESET_PASSWORD_SUCCESS";
		public static final String ACTION_FINGER_AUTH_INIT_FINISH = "ACTION_FINGER_AUTH_INIT_FINISH";
		public static final String ACTION_FINGER_ENROL_SUCCESS = "ACTION_FINGER_ENROL_SUCCESS";
		public static final String ACTION_AD_SERVICE_RESULT = "ACTION_AD_SERVICE_RESULT";
		public static final String ACTION_WEB_SERVICE_RESULT = "ACTION_WEB_SERVICE_RESULT";
		public static final String ACTION_LOGIN_SUCCESS = "ACTION_LOGIN_SUCCESS";
		public static final String ACTION_LOGIN_FAIL = "ACTION_LOGIN_FAIL";
		public static final String ACTION_FINGER_ON = "ACTION_FINGER_ON";
		public static final String ACTION_FINGER_VERIFY_FAIL = "ACTION_FINGER_VERIFY_FAIL";
		public static final String ACTION_FINGER_VERIFY_SUCCESS = "ACTION_FINGER_VERIFY_SUCCESS";
		public static final String ACTION_FINGER_ENROL_FAIL = "ACTION_FINGER_ENROL_FAIL";
		public static final String ACTION_AUTHENTICATION_TIMEOUT = "ACTION_AUTHENTICATION_TIMEOUT";
		public static final String ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS = "ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS";
		public static final String ACTION_BIOPASS_VERIFY_SUCCESS = "ACTION_BIOPASS_VERIFY_SUCCESS";
		public static final String ACTION_AUTH_VERIFY_SUCCESS = "ACTION_AUTH_VERIFY_SUCCESS";

		public static final String ACTION_MANUAL_MODE_VERIFY_SUCCESS = "ACTION_MANUAL_MODE_VERIFY_SUCCESS";
		public static final String ACTION_PASSWORD_VERIFY_SUCCESS = "ACTION_PASSWORD_VERIFY_SUCCESS";

		// Facial Broadcast
		public static final String ACTION_FACIAL_ENROLL_FAIL = "ACTION_FACIAL_ENROLL_FAIL";
		public static final String ACTION_FACIAL_ENROLL_SUCCESS = "ACTION_FACIAL_ENROLL_SUCCESS";
		public static final String ACTION_FACIAL_VERIFY_FAIL = "ACTION_FACIAL_VERIFY_FAIL";
		public static final String ACTION_FACIAL_VERIFY_SUCCESS = "ACTION_FACIAL_VERIFY_SUCCESS";
		public static final String ACTION_PASSWORD_ERROER_MORE_THAN_10_TIMES = "ACTION_PASSWORD_ERROER_MORE_THAN_10_TIMES";
		public static final String ACTION_PASSWORD_VERIFY_FAIL = "ACTION_PASSWORD_VERIFY_FAIL";

		// Device Admin Broadcast
		public static final String ACTION_GOT_ADMIN = "ACTION_GOT_ADMIN";
		public static final String ACTION_REJECT_ADMIN = "ACTION_REJECT_ADMIN";

		// Permission Broadcast
		public static final String ACTION_GOT_PERMISSION = "ACTION_GOT_PERMISSION";
		public static final String ACTION_REJECT_PERMISSION = "ACTION_REJECT_PERMISSION";

		public static final String ACTION_RECEIVE_ACT_CODE = "ACTION_RECEIVE_ACT_CODE";
		public static final String ACT_CODE = "ACT_CODE";

		public static final String ACTION_START_RECOGNIZED = "ACTION_START_RECOGNIZED";
		public static final String ACTION_STOP_RECOGNIZED = "ACTION_STOP_RECOGNIZED";
		public static final String ACTION_HAS_OTHER_APP_OVERLAY = "ACTION_HAS_OTHER_APP_OVERLAY";
		public static final String RESET_PASSORD_DIALOG_CREATING = "RESET_PASSORD_DIALOG_CREATING";
		public static final String RESET_PASSORD_DIALOG_CREATED = "RESET_PASSORD_DIALOG_CREATED";

		public static final String ACTION_BACK_PRESSED = "ACTION_BACK_PRESSED";
		public static final String ACTION_DL_AD_SOURCE = "ACTION_DL_AD_SOURCE";
		public static final String ACTION_GET_AD_LIST = "ACTION_GET_AD_LIST";
		public static final String ACTION_LOCK_SCROLL = "ACTION_LOCK_SCROLL";
		public static final String ACTION_CANCEL = "ACTION_CANCEL";
		public static final String RESULT = "RESULT";

		/**
		 * From here to ACTION_VOICE_ENROLL_SUCCESS the fields are not final, so they can be
		 * reassigned at runtime and, unlike the final ones around them, cannot serve as switch
		 * case labels.
		 */
		public static String isForSettings = "isForSettings";
		public static String ACTION_ENABLE_DEVICE_ADMIN = "ACTION_ENABLE_DEVICE_ADMIN";
		public static String ACTION_DISABLE_DEVICE_ADMIN = "ACTION_DISABLE_DEVICE_ADMIN";
		public static String ACTION_CLOSE_DEVICE_ADMIN_DIALOG = "ACTION_CLOSE_DEVICE_ADMIN_DIALOG";
		public static String ACTION_VOICE_ENROLL_SUCCESS = "ACTION_VOICE_ENROLL_SUCCESS";
		public static final String ACTION_VOICE_ENROLL_FAIL = "ACTION_VOICE_ENROLL_FAIL";
		public static final String ACTION_VOICE_VERIFY_SUCCESS = "ACTION_VOICE_VERIFY_SUCCESS";
		public static final String ACTION_POWER_OFF = "ACTION_POWER_OFF";

		public static final String ACTION_CLOSE_ScreenLock = "ACTION_CLOSE_ScreenLock";
	}

	/**
	 * Feature names whose values carry a QFeature. prefix; all fields here are non-final, and
	 * IsRequestDeviceAdminFromScreenLock is shared mutable state that starts as false.
	 */
	public static class QFeature {

		public static String ScreenLock = "QFeature.ScreenLock";

		public static String AppLock = "QFeature.AppLock";

		public static String CallLock = "QFeature.CallLock";

		public static boolean IsRequestDeviceAdminFromScreenLock = false;
	}

	// bit flags
	public static class CheckDeviceType {
		/**
		 * Each flag occupies its own bit: ALL 1, ATTACH 2, PERMISSION 4, SN 8, HAS_ENROL 16,
		 * SUPPORT_OTG 32. Combine with | and test with &, e.g. ATTACH | SN is 10 and 10 &
		 * PERMISSION is 0. ALL is bit 0 alone, not the union of the others, which would be 63; the
		 * fields are not final, so reassigning one can break the one-bit-per-flag rule.
		 */
		public static int ALL = 1;
		public static int ATTACH = 1 << 1;
		public static int PERMISSION = 1 << 2;
		public static int SN = 1 << 3;
		public static int HAS_ENROL = 1 << 4;
		public static int SUPPORT_OTG = 1 << 5;
	}
	public static String isFirstLaunch = "isFirstLaunch";
	public static String encryptFromDeviceIdPrivateKey = "encryptFromDeviceIdPrivateKey";
	public static String publicKey = "publicKey";
	public static String formSNSEncryptPrivateKeyString = "formSNSEncryptPrivateKeyString";
	public static String fromSNSPublicKeyString = "fromSNSPublicKeyString";
	public static String isHasCheckOTG = "isHasCheckOTG";
	public static String isMobileSupportOTG = "isMobileSupportOTG";
	/**
	 * Protected, so only code in this package or subclasses reads it; RequestPermissionActivity
	 * uses it as the intent-extra name for its screen-lock flag.
	 */
	protected static String isFromScreenLock = "isFromScreenLock";

	/**
	 * The first four package names line up by index with the four activity class names in
	 * snsClassName; the fifth package has no class entry, so pairing the lists by index must stop
	 * at snsClassName.size().
	 */
	public static ArrayList<String> snsAppsName = new ArrayList<String>();
	public static ArrayList<String> snsClassName = new ArrayList<String>();
	public static String lastExceptionMsg = "lastExceptionMsg";
	public static String keyInputPassword = "keyInputPassword";

	public static String isAllowUpdateContacts = "isAllowUpdateContacts";
	public static String kaySyncContactPublicKeyTime = "kaySyncContactPublicKeyTime";
	static {
		snsAppsName.add("com.bralaro.touchandshare");
		snsAppsName.add("info.bralaro.otr.app.im");
		snsAppsName.add("org.linphone");
		snsAppsName.add("com.voyager2018.app.test1");
		snsAppsName.add("com.bralaro.qplatform");

		snsClassName.add("com.bralaro.touchandshare.MainActivity");
		snsClassName.add("info.bralaro.otr.app.im.app.Dispatcher");
		snsClassName.add("org.linphone.LinphoneLauncherActivity");
		snsClassName.add("com.voyager2018.app.test1.IAPurchaseActivity");
	}

	public static int DEBUG_CLICK = 0;
	public static boolean IS_DEBUG = false;

	public static String CustomerSDKLicense = "";
	public static boolean hasSecretEngine = false;

	/**
	 * Declaration order sets the ordinals: Supreme 0, High 1, Normal 2, so compareTo ranks Supreme
	 * lowest; reordering the constants changes ordinal-based comparisons.
	 */
	public static enum QSecurityLevel {
		Supreme, High, Normal
	}

	/**
	 * Nine states with ordinals from QInit 0 to QLoginFail 8 in declaration order; inserting a
	 * constant shifts every later ordinal.
	 */
	public static enum QState {
		QInit,
		QPlatformReady,
		QServiceReady,
		QPrivacReady,
		QPrivacBusy,
		QAuthPass,
		QAuthFail,
		QLoginPass,
		QLoginFail;
	}
}
