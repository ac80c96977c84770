/*
 * Gathers static helpers used across the app. Work that touches views, such as toasts and status
 * text, is routed to the main thread through runOnMain and one shared main-looper Handler. Most
 * other helpers run on the caller's thread, but GetServerTime starts its own thread and calls back
 * there. Device checks combine USB state, stored preferences and the enrolment and serial-number
 * managers, and keep some results in preferences. The file helpers copy in 8 KB chunks and log
 * IOExceptions instead of throwing them, except readFileAsString(InputStream).
 */
package utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralaro.ErrorCode;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qcontacts2.FingerQWS;
import com.bralaro.qplatform.DeviceAdmin;
import com.bralaro.qplatform.MessageNotificater;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.QConfig.CheckDeviceType;
import com.bralaro.qplatform.R;
import com.bralaro.qplatform.RequestPermissionActivity;
import com.bralaro.ui.MainActivity;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.USBManager;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.elrevia.software.Recognition.Face.FacialRecognitionEngine;
import com.elrevia.software.Recognition.Voice.VoiceRecognitionEngine;
import com.elrevia.software.process.ProcessManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Static helpers shared by the screens, services and managers: logging, toasts and dialogs,
 * device status checks, fragments, keyboard, network, packages and files. Preferences live in
 * the "Settings" file, as everywhere else in the app.
 */
public class ReusableUtil {
    /**
     * Return values of getNetworkState, which uses -1 for no connection.
     */
    public static final int NETWORK_WIFI = 0;
    public static final int NETWORK_MOBILE = 1;
    /** Taps on the logo that switch debug mode on or off. */
    private static final int DEBUG_CLICKS = 10;
    /**
     * One Handler on the main looper, used by runOnMain and for the delayed restore of status
     * text.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Both callbacks run on the worker thread that GetServerTime starts, not on the main thread.
     */
    public interface TimerListener {
        void onError(ErrorCode errorCode);

        void onSuccess(long time);
    }

    // ---- log and toast
    public static void Log(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        android.util.Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logged at error level, together with the throwable's stack trace.
     */
    public static void Log(String tag, Throwable t) {
        android.util.Log.e(tag, String.valueOf(t), t);
    }

    /**
     * A String argument picks the String overload at compile time; this overload takes every other
     * object.
     */
    public static void Log(String tag, Object o) {
        Log(tag, String.valueOf(o));
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work runs before the call returns; on any other thread it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    /**
     * Always uses the short duration, and can be called from a worker thread.
     */
    public static void ToastAlways(final Context context, final String msg) {
        runOnMain(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows msg in color. A positive duration (ms) puts the previous text and color back after
     * that time, unless the text has changed meanwhile; any other value keeps msg.
     */
    public static void updateStatusTextView(final TextView tv, final String msg, final int color, final int duration) {
        // The old text and color are read on the main thread, right before they are replaced.
        runOnMain(new Runnable() {
            public void run() {
                final CharSequence oldText = tv.getText();
                final int oldColor = tv.getCurrentTextColor();
                tv.setText(msg);
                tv.setTextColor(color);
                if (duration > 0) MAIN.postDelayed(new Runnable() {
                    public void run() {
                        // Only the text content is compared, so a later call that sets the same
                        // msg is still reverted by this earlier timer.
                        if (tv.getText().toString().equals(msg)) {
                            tv.setText(oldText);
                            tv.setTextColor(oldColor);
                        }
                    }
                }, duration);
            }
        });
    }

    // ---- settings
    /** Base URL of the account web service, without a trailing "/": the setting (system property) qplatform.webservice. */
    public static String GetWebServicePath() {
        // Only one trailing slash is cut, so a value ending in "//" keeps one.
        String path = System.getProperty("qplatform.webservice", "");
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The dongle type stored when a dongle was last seen with permission (WatchService), or null. */
    public static DeviceType GetLastTimeDongle(Context context) {
        String name = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString(QConfig.theLastTimeDongle, null);
        try {
            // A stored name that matches no DeviceType constant gives null instead of an
            // exception.
            return name == null ? null : DeviceType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The tap count lives in the preferences, so taps toward the switch add up across screens and
     * restarts.
     */
    public static void RegisterChangeDebugModeListener(final Activity activity, View logo) {
        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences settings = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                int count = settings.getInt(QConfig.DEBUG_CLICK_CNT, 0) + 1;
                // Each tenth tap flips the stored flag and resets the count. For example, from a
                // stored 9 the next tap switches the mode and saves 0.
                if (count >= DEBUG_CLICKS) {
                    count = 0;
                    boolean isDebug = !settings.getBoolean(QConfig.IS_ENABLE_DEBUG_MODE, false);
                    settings.edit().putBoolean(QConfig.IS_ENABLE_DEBUG_MODE, isDebug).commit();
                    ChangeDebugModeDescription(activity, isDebug);
                    ToastAlways(activity, isDebug ? "Debug Mode" : "Normal Mode");
                    // Listeners are told through a local broadcast whose action is the preference
                    // key itself.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(QConfig.IS_ENABLE_DEBUG_MODE));
                }
                // The count is saved on every tap, including after the reset to 0.
                settings.edit().putInt(QConfig.DEBUG_CLICK_CNT, count).commit();
            }
        });
    }

    /** Sets the process-wide debug flag and marks the version label of the drawer with QConfig.DEBUG_STRING. */
    public static void ChangeDebugModeDescription(Context context, boolean isDebug) {
        // Sets only the static flag; the tap listener above stores the preference itself before
        // calling this.
        QConfig.IS_DEBUG = isDebug;
        // Only an Activity has a view tree to search; for any other context just the flag changes.
        View version = context instanceof Activity ? ((Activity) context).findViewById(R.qplatform_activity.version_text) : null;
        if (version instanceof TextView)
            ((TextView) version).setText("V" + GetVersionName(context) + (isDebug ? QConfig.DEBUG_STRING : ""));
    }

    // ---- device
    /**
     * "" when every check selected in mask (QConfig.CheckDeviceType; ALL selects them all)
     * passes, else the message of the first failing one.
     */
    public static String GetDeviceStatusMsg(Context context, int mask, String accountId) {
        // ALL is widened into the five single checks, so the chain below tests them one by one.
        if ((mask & CheckDeviceType.ALL) != 0)
            mask |= CheckDeviceType.ATTACH | CheckDeviceType.PERMISSION | CheckDeviceType.SN
                    | CheckDeviceType.HAS_ENROL | CheckDeviceType.SUPPORT_OTG;
        // Attachment is read once and reused by the permission check and the checks after it.
        boolean attached = USBManager.isDeviceAttached(context);
        // Permission counts as missing whenever no dongle is attached.
        boolean permitted = attached && USBManager.hasPermission(context);
        int msg = 0;
        // Checks run in this order, and the first failure wins: attach, OTG support, permission,
        // enrolment, serial number. For example, mask PERMISSION with no dongle yields
        // no_USB_permission, and HAS_ENROL also fails without permission even when fingers are
        // stored.
        if ((mask & CheckDeviceType.ATTACH) != 0 && !attached) msg = R.string.attach_dongle;
        else if ((mask & CheckDeviceType.SUPPORT_OTG) != 0 && !isMobileSupportOTG(context)) msg = R.string.mobile_support_otg;
        else if ((mask & CheckDeviceType.PERMISSION) != 0 && !permitted) msg = R.string.no_USB_permission;
        else if ((mask & CheckDeviceType.HAS_ENROL) != 0
                && (!permitted || QDeviceManager.getInstance(context).getFingerLength() == 0)) msg = R.string.please_do_enrollment_first;
        else if ((mask & CheckDeviceType.SN) != 0 && (!permitted || !SNManager.findSNManager(context, accountId)
                .verify(QDeviceManager.getInstance(context).getSerialNumber()))) msg = R.string.dongle_has_used_by_someone;
        // A msg of 0 means that no selected check failed.
        return msg == 0 ? "" : context.getString(msg);
    }

    /** USB host support, remembered in the settings once seen (by the system feature or an attached dongle). */
    private static boolean isMobileSupportOTG(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Checks again unless both flags are stored as true, so a positive answer is kept for good
        // while a negative one is tried again on every call.
        if (!settings.getBoolean(QConfig.isHasCheckOTG, false) || !settings.getBoolean(QConfig.isMobileSupportOTG, false)) {
            // An attached dongle counts as host support even where the system feature is not
            // declared.
            boolean otg = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                    || USBManager.isDeviceAttached(context);
            settings.edit().putBoolean(QConfig.isHasCheckOTG, true).putBoolean(QConfig.isMobileSupportOTG, otg).commit();
        }
        return settings.getBoolean(QConfig.isMobileSupportOTG, false);
    }

    /** Asks for USB permission through RequestPermissionActivity when a dongle is attached without it. */
    public static void RequestPermission(Activity activity) {
        // Does nothing when no dongle is attached or permission is already granted;
        // RequestPermissionActivity does the asking.
        if (USBManager.isDeviceAttached(activity) && !USBManager.hasPermission(activity))
            activity.startActivity(new Intent(activity, RequestPermissionActivity.class));
    }

    /** Reminds to unplug a QCase1 dongle (which drains the battery) when leaving the app. */
    public static void playPowerNotify(Context context) {
        // Needs a dongle attached now and a stored last type of QCase1; a missing stored type
        // (null) never matches.
        if (USBManager.isDeviceAttached(context) && GetLastTimeDongle(context) == DeviceType.QCase1) {
            // The sound setting defaults to on when it was never set; its preference key is a
            // string resource.
            boolean sound = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    .getBoolean(context.getString(R.string.power_notify_sound_effects), true);
            MessageNotificater.issuePowerConsumptionNotification(context, R.drawable.ic_launcher_qmanager_72,
                    context.getString(R.string.power_consumption_remind), context.getString(R.string.power_consumption_msg), sound);
        }
    }

    public static boolean isS5(Context context) {
        try {
            // Any exception from getInstance, initialize or isFeatureEnabled is logged and treated
            // as no support.
            SamsungFingerprintManager manager = SamsungFingerprintManager.getInstance(context);
            return manager.initialize() == SamsungFingerprintManager.InitStatus.SUCCESS && manager.isFeatureEnabled();
        } catch (Exception e) {
            Log("ReusableUtil", e);
            return false;
        }
    }

    public static boolean hasS5Fingerprint(Context context) {
        // Short-circuit: the registered-finger query runs only after isS5 has succeeded.
        return isS5(context) && SamsungFingerprintManager.getInstance(context).hasRegisteredFinger();
    }

    public static boolean hasFacialEnrolled(Context context) {
        // A new engine is built on each call and asked about the account that is logged in at that
        // moment.
        return new FacialRecognitionEngine(context).hasEnrolled(QAccountManager.getInstance(context).getLoginAccountId());
    }

    public static boolean hasVoiceEnrolled(Context context) {
        return new VoiceRecognitionEngine(context).hasEnrolled(QAccountManager.getInstance(context).getLoginAccountId());
    }

    public static boolean isActiveAdmin(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Checks the DeviceAdmin receiver of this app's own package.
        return dpm.isAdminActive(new ComponentName(context, DeviceAdmin.class));
    }

    // ---- server
    /** Asks the web service for its time (seconds) on a worker thread. */
    public static void GetServerTime(final TimerListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Each call starts a new thread, and this network call blocks only that thread. A
                // time of 0 or less is reported as ErrorCode.NoNetWork.
                long time = new FingerQWS().getServerTime();
                if (time > 0) listener.onSuccess(time);
                else listener.onError(ErrorCode.NoNetWork);
            }
        }).start();
    }

    // ---- network
    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) != -1;
    }

    /** NETWORK_WIFI (any unmetered link), NETWORK_MOBILE, or -1 when not connected. */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives -1.
        if (info == null || !info.isConnected()) return -1;
        // Every connected type other than TYPE_MOBILE, such as Ethernet, reports NETWORK_WIFI.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_WIFI;
    }

    // ---- packages and tasks
    public static String GetPackageName(Context context) {
        return context.getPackageName();
    }

    public static String GetVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Never returns null: an unset versionName or a failed lookup gives an empty string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 when the package cannot be looked up.
     */
    public static int GetVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String GetApplicationDirectory(Context context) {
        // The parent of the files directory, which is the app's private data directory.
        return context.getFilesDir().getParent();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup throws NameNotFoundException matters; the package info
            // itself is discarded.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The earlier QM app, whose profile folder MainActivity imports. */
    public static boolean isOldVerQMInstall(Context context) {
        return isInstalled(context, "com.elrevia.apps.fingerprint");
    }

    public static boolean isBralaroInstall(Context context) {
        return isInstalled(context, "com.bralaro.qmanager");
    }

    /** True when a task of this app has the activity className at its base or top. */
    public static boolean isRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Full class names are compared with equals, so className must be fully qualified.
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
            if ((task.baseActivity != null && className.equals(task.baseActivity.getClassName()))
                    || (task.topActivity != null && className.equals(task.topActivity.getClassName())))
                return true;
        }
        return false;
    }

    /** True when this app or another of the products is in the foreground. */
    public static boolean isTopAppIsQApp(Context context) {
        String top = ProcessManager.getTopApplication(context);
        return context.getPackageName().equals(top) || PackageMonitor.products.contains(top);
    }

    public static void gotoDesktop(Context context) {
        // ACTION_MAIN with CATEGORY_HOME resolves to the launcher, as pressing Home does.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets this be started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendTextToExternalApp(Activity activity, String text, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // This names an explicit component, so when that app or activity is absent startActivity
        // throws ActivityNotFoundException.
        intent.setClassName(packageName, activityName);
        activity.startActivity(intent);
    }

    /** Offers to download an app that is not installed; the download goes to the app's external files/saveDir/saveName. */
    public static void questionForDownloading(final Activity activity, final String title, final String url,
                                              final String saveDir, final String saveName, int icon) {
        // The dialog has a title and icon but no message; the cancel button only closes it.
        new AlertDialog.Builder(activity).setIcon(icon).setTitle(title)
                .setPositiveButton(activity.getString(R.string.download), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is used as given, and the download notification is titled with
                        // the saved file name.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setTitle(saveName);
                        request.setDestinationInExternalFilesDir(activity, saveDir, saveName);
                        // The system shows a notification while the download runs and keeps it
                        // once the download is done.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                        ToastAlways(activity, activity.getString(R.string.downloading));
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null).show();
    }

    // ---- dialogs
    public static AlertDialog createMsgDialog1Button(Context context, String msg, String button, DialogInterface.OnClickListener listener) {
        // Built but not shown, so the caller decides when to show it; the title is always the app
        // name.
        return new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher_qmanager_72).setTitle(R.string.app_name)
                .setMessage(msg).setPositiveButton(button, listener).create();
    }

    public static AlertDialog createMsgDialog2Button(Context context, String msg, String button1, DialogInterface.OnClickListener listener1,
                                                     String button2, DialogInterface.OnClickListener listener2) {
        return createMsgDialogWithTitle2Button(context, msg, context.getString(R.string.app_name), button1, listener1, button2, listener2);
    }

    public static AlertDialog createMsgDialogWithTitle2Button(Context context, String msg, String title, String button1,
                                                              DialogInterface.OnClickListener listener1, String button2,
                                                              DialogInterface.OnClickListener listener2) {
        // button1 becomes the positive button and button2 the negative one.
        return new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher_qmanager_72).setTitle(title).setMessage(msg)
                .setPositiveButton(button1, listener1).setNegativeButton(button2, listener2).create();
    }

    /** A dialog around content whose OK button carries the id R.id.dialog_button_ok once shown. */
    public static AlertDialog createCustomDialog2Button(Context context, String title, View content, String ok,
                                                        DialogInterface.OnClickListener okListener, String cancel,
                                                        DialogInterface.OnClickListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher_qmanager_72).setTitle(title)
                .setView(content).setPositiveButton(ok, okListener).setNegativeButton(cancel, cancelListener).create();
        if (context instanceof Activity) dialog.setOwnerActivity((Activity) context);
        // Dialog buttons exist only once the dialog is shown, so the id is set in onShow rather
        // than here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setId(R.id.dialog_button_ok);
            }
        });
        return dialog;
    }

    /** A single-choice list; a tapped row, tagged with its index as a String, goes to itemListener and closes the dialog. */
    public static AlertDialog createCustomListDialog1Button(Context context, String title, String[] items, int checkedIndex,
                                                            final View.OnClickListener itemListener, String button,
                                                            DialogInterface.OnClickListener listener) {
        // The list is built in code and is the dialog's only content besides the title and the
        // button.
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Rows use the platform single-choice layout, so the checked row shows a radio mark.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items));
        list.setItemChecked(checkedIndex, true);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(list)
                .setNegativeButton(button, listener).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row carries its position as a String tag, for example "2" for the third
                // item, because View.OnClickListener receives only the view.
                row.setTag(String.valueOf(position));
                // The dialog is dismissed before itemListener runs, so the listener can open
                // another dialog.
                dialog.dismiss();
                itemListener.onClick(row);
            }
        });
        return dialog;
    }

    public static void showMsgDialog(Context context, String msg) {
        // An OK button with no listener just closes the dialog.
        createMsgDialog1Button(context, msg, context.getString(R.string.ok), null).show();
    }

    /** Asks, then logs the account out and starts over from MainActivity. */
    public static AlertDialog showLogoutDialog(final Activity activity) {
        AlertDialog dialog = createMsgDialogWithTitle2Button(activity, activity.getString(R.string.are_you_sure_to_log_out),
                activity.getString(R.string.register_logout), activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        QAccountManager.getInstance(activity).setLogout();
                        Intent intent = new Intent(activity, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK drops every activity of the task, so
                        // Back cannot return to screens of the logged-out account.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }, activity.getString(R.string.no), null);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showSyncDialog(Context context, String msg) {
        // Indeterminate and not cancelable, so the caller must dismiss it.
        return ProgressDialog.show(context, null, msg, true, false);
    }

    // ---- views
    /** Puts the title_bar layout (app name, version) in the action bar; call before setContentView. */
    public static View setDefaultTitleBar(Activity activity) {
        // Inflated without a parent, so the layout parameters on the layout's root are ignored.
        View view = LayoutInflater.from(activity).inflate(R.layout.title_bar, null);
        ((TextView) view.findViewById(R.title_bar.app_name)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.title_bar.version)).setText("V" + GetVersionName(activity));
        // getActionBar returns null for themes without an action bar; the view is then still built
        // and returned but never shown.
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(view);
        }
        return view;
    }

    /** The title-bar back image: pressed image while touched, back on release. */
    public static void setTitleTouchListener(final Activity activity, final ImageView image, final int normalRes, final int pressedRes) {
        image.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the image's own click handling never
                // runs. Back fires only on ACTION_UP, while ACTION_CANCEL only restores the image.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    image.setImageResource(pressedRes);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    image.setImageResource(normalRes);
                    if (event.getAction() == MotionEvent.ACTION_UP) activity.onBackPressed();
                }
                return true;
            }
        });
    }

    public static void enableDisableViewGroup(ViewGroup group, boolean enabled) {
        // Recurses into nested groups; the group passed in keeps its own enabled state.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) enableDisableViewGroup((ViewGroup) child, enabled);
        }
    }

    public static void hideSystemBar(Activity activity) {
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly before they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void hideKeyBoard(Activity activity) {
        if (activity == null) return;   // a verify page that was never created has no activity
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, which still hides the
        // keyboard of that window.
        hideKeyBoard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showkeyBoard(Context context, View view) {
        // Focus is requested first so the keyboard has a target; the input method may ignore a
        // SHOW_IMPLICIT request.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // ---- fragments (support-v4)
    public static void AddFragment(FragmentActivity activity, Fragment fragment, String tag, int containerId) {
        // commitAllowingStateLoss lets this run after onSaveInstanceState, but the change may be
        // lost if the activity is later restored.
        activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public static Fragment FindFragmentByTag(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void RemoveFragment(FragmentActivity activity, String tag) {
        Fragment fragment = FindFragmentByTag(activity, tag);
        if (fragment != null) RemoveFragment(activity, fragment);
    }

    public static void RemoveFragment(FragmentActivity activity, Fragment fragment) {
        // Same state-loss rule as AddFragment.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /** Empties the back stack, then removes every fragment still added. */
    public static void RemoveAllFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        try {
            // Pops every back-stack entry at once. A failure, such as popping after state was
            // saved, is logged and removal continues.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Log("ReusableUtil", e);
        }
        // The support FragmentManager can return null here when no fragment was ever added.
        if (fm.getFragments() == null) return;
        // One transaction removes all remaining fragments together, and null slots in the list are
        // skipped.
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments())
            if (fragment != null && fragment.isAdded()) transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    // ---- bitmaps and files
    public static Bitmap GetResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        // The parameters come height first, then width. The scale factors map the source exactly
        // onto the new size: 200x100 with newWidth 100 and newHeight 50 scales both axes by 0.5.
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        // Filtering is off, so pixels are sampled without smoothing.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static void RecycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    public static String getFileMimeType(String fileName) {
        // Spaces become underscores because getFileExtensionFromUrl finds no extension in names
        // that contain spaces. For example, "my file.PDF" gives "pdf", then application/pdf.
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileName.replace(' ', '_')).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Falls back to the JDK's name-based guess, then to a generic binary type.
        if (type == null) type = URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    public static String readFileAsString(InputStream in) throws IOException {
        // Reads the whole stream as UTF-8 and closes it.
        return readFileAsString(in, "UTF-8");
    }

    public static String readFileAsString(String path, String charset) {
        try {
            // Any IOException, including a missing file, is logged and gives an empty string.
            return readFileAsString(new FileInputStream(path), charset);
        } catch (IOException e) {
            Log("ReusableUtil", e);
            return "";
        }
    }

    private static String readFileAsString(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Bytes are gathered first and decoded once, so multi-byte characters split across
            // buffer reads stay intact.
            return out.toString(charset);
        } finally {
            // The stream is closed even when reading or decoding fails.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until the end of the stream; neither stream is closed here.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    public static void Copy(File src, File dst) {
        try {
            // dst is opened only after src opens, so a missing source leaves dst untouched; any
            // IOException is only logged.
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dst);
                copy(in, out);
            } finally {
                in.close();
                if (out != null) out.close();
            }
        } catch (IOException e) {
            Log("ReusableUtil", e);
        }
    }

    public static void DeleteFolder(File file) {
        // Works depth first, removing children before their folder. listFiles returns null for a
        // plain file, which is then just deleted.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) DeleteFolder(child);
        file.delete();
    }
}
