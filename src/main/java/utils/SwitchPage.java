/*
 * Routes the app's navigation by building a fragment for a Page constant, or taking one the caller
 * built, and swapping it into the host activity's container view. getResourceId picks that
 * container from the activity type, and any unknown host makes every switch a no-op. A page is
 * either pushed onto the back stack or becomes the new root after the whole stack is cleared. A
 * few Page values show no fragment: one hands off to the host activity, two launch separate
 * installed apps through IntentforSwitch, and CancelBack pops one entry.
 */
package utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.bralaro.QLibLoginActivity;
import com.bralaro.applock.SettingAppLockGrid;
import com.bralaro.qplatform.R;
import com.bralaro.register.CountryCodeSelector;
import com.bralaro.register.RegisterEmailFinished;
import com.bralaro.register.RegisterEnrolSelector;
import com.bralaro.register.RegisterOrLoginSelector;
import com.bralaro.register.RegisterSelector;
import com.bralaro.register.RegisterSetActiveCode;
import com.bralaro.register.RegisterSetEmail;
import com.bralaro.register.RegisterSetMobile;
import com.bralaro.register.RegisterSetPassword;
import com.bralaro.settings.Settings;
import com.bralaro.ui.License;
import com.bralaro.ui.MainActivity;
import com.bralaro.ui.MainLogin;
import com.bralaro.ui.MainVerify;
import com.bralaro.ui.QPlatform;
import com.bralaro.ui.QPlatformActivity;
import com.bralaro.ui.Welcome;
import com.bralaro.ui.verify.ble.EnrolBioPass;
import com.bralaro.ui.enrol.EnrolBioPassSetting;
import com.bralaro.ui.enrol.EnrolFacialMain;
import com.bralaro.ui.enrol.EnrolBralaRoFignerprintSettings;
import com.bralaro.ui.enrol.EnrolBralaRoFingerprint;
import com.bralaro.ui.enrol.EnrolFingerprintSelector;
import com.bralaro.ui.enrol.EnrolPassword;
import com.bralaro.ui.enrol.EnrolPicLockCheck;
import com.bralaro.ui.enrol.EnrolPicLockDecidePos;
import com.bralaro.ui.enrol.EnrolPicLockSelectNum;
import com.bralaro.ui.enrol.EnrolPicLockSelectPic;
import com.bralaro.ui.enrol.EnrolPickLockExample;
import com.bralaro.ui.enrol.EnrolTouchFingerprint;
import com.bralaro.ui.enrol.EnrolVoice;
import com.bralaro.ui.share.ShareInputMessageContent;
import com.bralaro.ui.share.ShareInputMessageWithApp;

public class SwitchPage {
    /**
     * Used as the log tag when IntentforSwitch catches a launch failure.
     */
    private static String TAG = SwitchPage.class.getSimpleName();

    /**
     * Ordinals follow declaration order, so reordering or inserting constants changes what an int
     * taken earlier from ordinal() maps back to through getEnumFromOrdinal.
     */
    public enum Page {

        Welcome, MainVerify, MainLogin, QPlatform, EnrolPassword, EnrolFacial, EnrolFingerprintSelector, EnrolVoice, Applock, ScreenLock,
        QChat, QShare, Setting, ShareInputMessageWithApp, ShareInputMessageContent, EnrolBralaRoFingerprintSetting, EnrolSamsungFingerprint, EnrolBralaRoFingerprint, CancelBack, RegisterSelector, RegisterSetMobile, RegisterSetActiveCode,
        RegisterSetPassword, RegisterEmailFinished, RegisterEnrolSelector, RegisterOrLoginSelector, RegisterSetEmail, License, SelectCountryCode, EnrolBioPassSetting, EnrolBioPass, EnrolPicLockSelectPic, EnrolPicLockSelectNum, EnrolPicLockDecidePos, EnrolPicLockCheck, EnrolPickLockExample, EnrolTouchFingerprint;

        /**
         * Scans values() linearly and returns null for any ordinal outside 0 to 36, the range for
         * the 37 constants; for example 0 gives Welcome, 9 gives ScreenLock and 37 gives null.
         */
        public static Page getEnumFromOrdinal(int ordinal) {
            Page result = null;
            for (Page page : Page.values()) {
                if (page.ordinal() == ordinal) {
                    result = page;
                    break;
                }
            }
            return result;
        }
    }

    static int section_number = 0;

    /**
     * The activity must be a FragmentActivity or the cast throws. The entry is named with the
     * fragment's canonical class name, so Back returns to the previous fragment.
     * commitAllowingStateLoss lets this run after the activity has saved its state, at the cost
     * that the change may be lost if the activity is restored.
     */
    public static void switchPage (Activity activity, Fragment mFragment) {
        FragmentManager mFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        int resource_id = getResourceId(activity);

        // -1 means the activity is none of the known hosts, so nothing is committed and the
        // fragment is dropped.
        if (resource_id != -1)
            mFragmentManager.beginTransaction()
                    .replace(resource_id, mFragment)
                    .addToBackStack(mFragment.getClass().getCanonicalName())
                    .commitAllowingStateLoss();

    }

    /**
     * Makes the same replace as switchPage but records no back stack entry, so Back skips this
     * fragment and returns to the entry that was on top before it.
     */
    public static void switchNoBackStackPage (Activity activity, Fragment mFragment) {
        FragmentManager mFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        int resource_id = getResourceId(activity);

        if (resource_id != -1)
            mFragmentManager.beginTransaction()
                    .replace(resource_id, mFragment)
                    .commitAllowingStateLoss();

    }

    /**
     * Clears the stack before showing the page, so it starts from the root. This happens only when
     * the host is QPlatformActivity; for any other activity the call does nothing.
     */
    public static void switchPageFromLeft(Activity activity, SwitchPage.Page page){
        FragmentManager mFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        if(activity instanceof QPlatformActivity){
            // popBackStackImmediate runs each pop at once, so the count drops on every pass; the
            // asynchronous popBackStack would not lower the count inside this loop.
            while (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStackImmediate();
            }
            // The page's own rule still applies afterwards; a page that also clears the stack
            // finds it already empty.
            switchPage(activity, page);
        }
    }

    /**
     * A null bundle means the new fragment gets no arguments.
     */
    public static void switchPage (Activity activity, Page page){
        switchPage(activity, page, null);
    }

    /**
     * Maps the Page to a new fragment plus a flag saying whether it becomes the new root. The flag
     * is set for License, Welcome, MainVerify, QPlatform and four registration steps; every other
     * fragment page is pushed. Cases that leave mFragment null skip the transaction block
     * entirely.
     */
    public static void switchPage (Activity activity, Page page, Bundle bundle) {

        FragmentManager mFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        Fragment mFragment = null;

        // When true, the stack is cleared and the page is not pushed, so Back leaves this screen
        // instead of returning to an earlier fragment.
        boolean is_pop_back_stack = false;

        int resource_id = getResourceId(activity);

        // Checked before the switch, so with an unknown host even the cases that create no
        // fragment do nothing.
        if (resource_id != -1) {
            switch (page) {
                case License:
                    is_pop_back_stack = true;
                    mFragment = new License();
                    break;

                case RegisterSetEmail:
                    mFragment = new RegisterSetEmail();
                    break;

                case RegisterOrLoginSelector:
                    is_pop_back_stack = true;
                    mFragment = new RegisterOrLoginSelector();
                    break;

                case RegisterEmailFinished:
                    is_pop_back_stack = true;
                    mFragment = new RegisterEmailFinished();
                    break;

                case RegisterEnrolSelector:
                    mFragment = new RegisterEnrolSelector();
                    break;

                case RegisterSetPassword:
                    is_pop_back_stack = true;
                    mFragment = new RegisterSetPassword();
                    break;

                case RegisterSetActiveCode:
                    is_pop_back_stack = true;
                    mFragment = new RegisterSetActiveCode();
                    break;

                case RegisterSetMobile:
                    mFragment = new RegisterSetMobile();
                    break;

                case SelectCountryCode:
                    mFragment = new CountryCodeSelector();
                    break;

                case RegisterSelector:
                    mFragment = new RegisterSelector();
                    break;

                case Welcome:
                    is_pop_back_stack = true;
                    mFragment = new Welcome();
                    break;

                case MainVerify:
                    is_pop_back_stack = true;
                    mFragment = new MainVerify();
                    break;

                case MainLogin:
                    mFragment = new MainLogin();
                    break;

                case QPlatform:
                    // Some cases repaint the container's background before the swap. The colour
                    // stays on the container until another case sets it, so a page without such a
                    // line shows whatever colour the last one left.
                    activity.findViewById(resource_id).setBackgroundResource(R.color.bkgd_lightgray);
                    is_pop_back_stack = true;
                    mFragment = new QPlatform();
                    break;

                case EnrolPassword:
                    activity.findViewById(resource_id).setBackgroundResource(R.color.black);
                    mFragment = new EnrolPassword();
                    break;

                // Builds the same fragment class as the case two below it; only the back stack
                // entry name differs, because that name comes from the Page.
                case EnrolSamsungFingerprint:
                    mFragment = new EnrolBralaRoFingerprint();
                    break;

                case EnrolFingerprintSelector:
                    mFragment = new EnrolFingerprintSelector();
                    break;

                case EnrolFacial:
                    activity.findViewById(resource_id).setBackgroundResource(R.color.bkgd_orange);
                    mFragment = new EnrolFacialMain();
                    break;

                case EnrolBralaRoFingerprintSetting:
                    mFragment = new EnrolBralaRoFignerprintSettings();
                    break;

                case EnrolBralaRoFingerprint:
                    mFragment = new EnrolBralaRoFingerprint();
                    break;

                case EnrolTouchFingerprint:
                    mFragment = new EnrolTouchFingerprint();
                    break;

                case EnrolVoice:
                    mFragment = new EnrolVoice();
                    break;

                case EnrolBioPass:
                    mFragment = new EnrolBioPass();
                    break;

                case EnrolPickLockExample:
                    mFragment = new EnrolPickLockExample();
                    break;
                case EnrolPicLockSelectPic:
                    mFragment = new EnrolPicLockSelectPic();
                    break;
                case EnrolPicLockSelectNum:
                    mFragment = new EnrolPicLockSelectNum();
                    break;
                case EnrolPicLockDecidePos:
                    mFragment = new EnrolPicLockDecidePos();
                    break;
                case EnrolBioPassSetting:
                    mFragment = new EnrolBioPassSetting();
                    break;
                case EnrolPicLockCheck:
                    mFragment = new EnrolPicLockCheck();
                    break;
                case Applock:
                    mFragment = new SettingAppLockGrid();
                    break;

                // Requires the host to be QPlatformActivity, since the cast throws
                // ClassCastException for the other two host types. No fragment is created, so the
                // back stack is left as it is.
                case ScreenLock:
                    ((QPlatformActivity) activity).switchSreenLock(activity);
                    break;

                case QChat:
                    // Hands off to another app through IntentforSwitch; mFragment stays null, so
                    // the current fragment and the back stack are untouched.
                    switchQChat(activity);
                    break;

                case QShare:
                    switchQShare(activity);
                    break;

                case Setting:
                    activity.findViewById(resource_id).setBackgroundResource(R.color.bkgd_lightgray);
                    mFragment = new Settings();
                    break;

                case ShareInputMessageContent:
                    activity.findViewById(resource_id).
                            setBackgroundResource(R.color.bkgd_lightgray);
                    mFragment = new ShareInputMessageContent();
                    break;

                case ShareInputMessageWithApp:
                    activity.findViewById(resource_id).
                            setBackgroundResource(R.color.bkgd_lightgray);
                    mFragment = new ShareInputMessageWithApp();
                    break;

                case CancelBack:
                    // Pops only the top entry, asynchronously; when the stack is empty nothing
                    // visible happens.
                    mFragmentManager.popBackStack();
                    break;
            }

            if (mFragment != null) {

                // Set here, while the fresh fragment is not yet attached, before the commit below
                // adds it.
                if (bundle != null)
                    mFragment.setArguments(bundle);

                if (is_pop_back_stack) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is
                    // queued, but queued operations run in order, so the clearing finishes before
                    // the replace below, which then commits with no back stack entry.
                    mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mFragmentManager.beginTransaction()
                            .replace(resource_id, mFragment)
                            .commitAllowingStateLoss();
                }
                else {
                    mFragmentManager.beginTransaction()
                            .replace(resource_id, mFragment)
                            .addToBackStack(page.toString())
                            .commitAllowingStateLoss();
                }
            }
        }

    }

    /**
     * get default layout for fragment to insert
     */
    private static int getResourceId (Activity activity) {

        // The first matching host type wins; any other activity returns -1, which the switch
        // methods treat as a signal to do nothing.
        return activity instanceof QPlatformActivity ? R.qplatform_activity.main :
                activity instanceof MainActivity ?     R.main_activity.main :
                        activity instanceof QLibLoginActivity ? R.q_lib_login.main : -1;
    }

    /**
     * switch to other app, check whether the target app is exist
     * if not then pup up a dialog ask the user whether download the target app
     */

    private static void IntentforSwitch(Activity activity, String PackageName, String className) {
        // If the package is installed, starts the named activity class directly, and a failed
        // launch is only logged. If not, and a network is available, it offers a download for the
        // two package names known here. With no network it shows a short error toast.
        boolean isInstalled = ReusableUtil.isInstalled(activity.getApplication(), PackageName);
        if (isInstalled) {
            try {
                ComponentName componentName = new ComponentName(PackageName, className);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Starts the other app in its own task instead of on top of this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(componentName);
                activity.startActivity(intent);
            } catch (Exception e) {
                ReusableUtil.Log(TAG, e);
            }
        } else {
            if (ReusableUtil.isNetworkAvailable(activity)) {
                // Only these two package names have download details; for any other missing
                // package with a network available, nothing happens.
                if (PackageName.equals("info.bralaro.otr.app.im")) {
                    String title = "Download QChat?";
                    String URL_for_download = "https://downloads.example/files/QChat_1.3.8.1.apk";

                    String fileSavedPath = "QChat";
                    String fileSavedName = "QChat.apk";
                    int img = R.drawable.home_qchat_normal;

                    // Passes the dialog title, the download source, the folder and file name to
                    // save under, and the icon to show.
                    ReusableUtil.questionForDownloading(activity, title, URL_for_download, fileSavedPath, fileSavedName, img);
                } else if (PackageName.equals("com.bralaro.touchandshare")) {
                    String title = "Download QEncryption?";
                    String URL_for_download = "https://downloads.example/files/QEncryption_1.0.9.apk";
                    String fileSavedPath = "QEncryption";
                    String fileSavedName = "QEncryption.apk";
                    int img = R.drawable.home_qshare_enable;

                    ReusableUtil.questionForDownloading(activity, title, URL_for_download, fileSavedPath, fileSavedName, img);
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * switch to QChat
     */

    private static void switchQChat(Activity activity){
        // The class name must exist in that package, or startActivity throws and the error is only
        // logged.
        IntentforSwitch(activity, "info.bralaro.otr.app.im",
                "info.bralaro.otr.app.im.app.Dispatcher");
    }

    /**
     * switch to QShare
     */

    private static void switchQShare(Activity activity){
        // Like switchQChat, passes a fixed package and launch class, so the same install check and
        // download offer apply.
        IntentforSwitch(activity, "com.bralaro.touchandshare",
                "com.bralaro.touchandshare.MainActivity");
    }


}
