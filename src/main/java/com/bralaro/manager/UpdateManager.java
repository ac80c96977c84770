/*
 * Watches connectivity changes and, when the auto-update switch is on and at least a day has
 * passed since the last recorded check, starts a version check against a SOAP version service. On
 * network state 0 the check starts at once; on state 1 a dialog first warns about mobile data
 * fees, and declining it turns the auto-update switch off. The check runs as an UpdateTask posted
 * to the caller's Handler, which starts a worker thread for the network calls and posts every
 * dialog and toast back through the same Handler. The static _updateTask is shared by all
 * instances, and each launch replaces it. A second flow downloads the package file into the
 * external Download folder with a progress dialog and hands it to the system installer only if its
 * signer matches the installed app.
 */
package com.bralaro.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Button;

import com.bralaro.qplatform.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import utils.ReusableUtil;

public class UpdateManager extends BroadcastReceiver
{
    /**
     * Runnable that is posted to the Handler; its run only starts a worker thread, so network
     * calls stay off the Handler's thread, while the stored context and handler are used to post
     * UI work back.
     */
    private static class UpdateTask implements Runnable
    {
        private Context context;
        private Handler _handler;
        private boolean _alert_message; // 無新版本時也顯示提示
        /**
         * Set by the first run; the null check means one task instance starts at most one worker,
         * even if it is posted again.
         */
        private Thread _getVersionFromServerThread;

        public UpdateTask(Context context, Handler handler, boolean alert_message)
        {
            this.context = context;
            this._handler = handler;
            this._alert_message = alert_message;

        }

        @Override
        public void run()
        {
            if (_getVersionFromServerThread == null)
            {
                _getVersionFromServerThread = new Thread(new Runnable() {

                    // One attempt; any exception, including the RuntimeException rethrown by
                    // checkVersionFromGooglePlay, counts as a failure. A reply with a non-zero
                    // status returns normally and so counts as a success, so it is not retried.
                    private boolean exec() {
                        boolean succeeded = true;
                        try
                        {
                            checkVersionFromGooglePlay();
                        }
                        catch (Exception ex)
                        {
                            succeeded = false;
                            ReusableUtil.Log(TAG, ex);
                        }

                        return succeeded;
                    }

                    @Override
                    public void run()
                    {
                        // Attempts run back to back with no delay and stop at the first success;
                        // for example, three failures followed by a success make four calls in
                        // total.
                        final int tryCounts = 5; //最多試5次
                        for (int iTry=0; iTry<tryCounts; iTry++)
                        {
                            if (exec())
                            {
                                break;
                            }
                        }
                    }
                });
                // The worker is started but never joined, so run returns immediately on the
                // Handler's thread.
                _getVersionFromServerThread.start();
            }
        }

        /**
         * Compares the version code reported by the version service with the installed one. A
         * newer remote code shows a dialog that opens the store page. Otherwise a toast appears,
         * but only if _alert_message is set. Exceptions are logged and rethrown so the caller can
         * try again.
         */
        private void checkVersionFromGooglePlay()
        {
            try
            {
                // Used only to build the store links in the dialog below.
                String packageName = ReusableUtil.GetPackageName(context);
                ReusableUtil.Log(TAG, "packageName = " + packageName);

                String apiUrl = "https://androidquery.appspot.com/api/market?app=" + packageName;
                // Blocking SOAP call on this worker thread; network or parsing errors throw here
                // and end this attempt.
                APPInfo appInfo = getVersionCodeFromElrevia();
                // null: the service answered with an error status and has already said so.
                if (appInfo == null)
                    return;
                // Integer version codes are compared; an equal code falls through to the else
                // branch, so remote 12 against local 12 counts as up to date.
                if(appInfo.getRemoteVersionCode() > ReusableUtil.GetVersionCode(context))
                {
                    // This method runs on the worker thread, so the dialog is built and shown
                    // inside a Runnable on the Handler's thread.
                    _handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            // 取得目前版本名稱
                            String current_version = ReusableUtil.GetVersionName(context);
                            // 取得新版本名稱
                            String new_version = appInfo.getRemoteVersionName();

                            String title = context.getString(R.string.app_name) + " " +context.getString(R.string.update);
                            // The update_info text carries #1 and #2 placeholders, which are
                            // replaced with the installed and the remote version names.
                            String msg = context.getString(R.string.update_info).
                                                 replace("#1",current_version).
                                                 replace("#2",new_version);

                            AlertDialog dialog = ReusableUtil.createMsgDialogWithTitle2Button(context, msg, title,
                                    context.getString(R.string.update_now), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // 啟動瀏覽Google Play裡的程式頁面
                                            try
                                            {
                                                // The market: scheme is tried first; when no
                                                // activity handles it, ActivityNotFoundException
                                                // leads to the web URL below.
                                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + packageName)));
                                            }
                                            catch (ActivityNotFoundException anfe)
                                            {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                                                ReusableUtil.Log(TAG, "Second Intent!!");
                                            }
                                            dialog.dismiss();
                                        }
                                    }, context.getString(R.string.later), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    });

                            // Back or an outside tap closes the dialog the same way as "later".
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                else
                {
                    ReusableUtil.Log(TAG, "_alert_message = " + _alert_message);
                    // The toast is shown only when the task was created with _alert_message set;
                    // otherwise an up-to-date result is silent.
                    if (_alert_message) {
                        _handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ReusableUtil.ToastAlways(context, context.getString(R.string.the_newest_version));
                            }
                        });
                    }
                }


            }
            catch (Exception e) {
                ReusableUtil.Log(TAG, e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Weights the three dot-separated parts 100, 10 and 1 with no carrying, so "1.2.3" gives
         * 123 and "1.10.0" gives 200, the same as "2.0.0". A name with fewer than three parts
         * throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
         * NumberFormatException.
         */
        private int convertVersionName2VersionCode(String remote_version) {

            // 版本號換算
            int major   = Integer.valueOf(remote_version.split("[.]")[0]).intValue();
            int minor   = Integer.valueOf(remote_version.split("[.]")[1]).intValue();
            int revise  = Integer.valueOf(remote_version.split("[.]")[2]).intValue();

            int remote_version_code = major * 100 + minor * 10 + revise * 1;
            return remote_version_code;
        }

        /**
         * Holds one parsed service reply; a fresh instance has empty strings and code 0 until the
         * setters fill it from the reply.
         */
        private class APPInfo {

            private String remoteVersionName;
            private String downloadUrl;
            private int remoteVersionCode;
            public APPInfo() {
                remoteVersionName = "";
                downloadUrl = "";
                remoteVersionCode = 0;
            }
            public String getDownloadUrl() {
                return downloadUrl;
            }
            public void setDownloadUrl(String downloadUrl) {
                this.downloadUrl = downloadUrl;
            }
            public int getRemoteVersionCode() {
                return remoteVersionCode;
            }
            public void setRemoteVersionCode(int remoteVersionCode) {
                this.remoteVersionCode = remoteVersionCode;
            }
            public String getRemoteVersionName() {
                return remoteVersionName;
            }
            public void setRemoteVersionName(String remoteVersionName) {
                this.remoteVersionName = remoteVersionName;
            }
        }

        // 取得版本資訊
        private APPInfo getVersionCodeFromElrevia() throws Exception {
            ReusableUtil.Log(TAG, "call web service");
            // Create soap object for setting web service namespace, web method name
            String NAMESPACE = ReusableUtil.GetWebServicePath()+ "/";
            String URL = ReusableUtil.GetWebServicePath()+ "/version_control_services.php";
    		String METHOD_NAME="version_control";

    		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Add properties
    		request.addProperty("software_type", "Q-platform");
    		// Create envelope
    		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    		envelope.bodyOut = request;
    		// Invoke web service
            HttpTransportSE ht = new HttpTransportSE(URL);
    		context.getClass().getPackage().getName();
    		// Blocking HTTP call; it throws on transport or SOAP faults, which ends the current
    		// attempt.
    		ht.call(NAMESPACE + METHOD_NAME, envelope);
    		// Get the response

            @SuppressWarnings("unchecked")
            Vector<Object> soapObject = (Vector<Object>) envelope.getResponse();
            ReusableUtil.Log(TAG, "soapObject = " + soapObject);

            int status = Integer.parseInt(soapObject.get(0).toString()); //status
            ReusableUtil.Log(TAG, "status = " + status);

            APPInfo appInfo = null;
    		// A non-zero status shows the network error toast and returns null, which
    		// checkVersionFromGooglePlay treats as already handled.
    		if (status!=0) { // error

                _handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ReusableUtil.ToastAlways(context, context.getString(R.string.network_error));
                    }
                });
                return null;

    		}
    		else {
    			appInfo = new APPInfo();

    			String remote_version = soapObject.get(2).toString(); // version
    			appInfo.setRemoteVersionName(remote_version);

    			String download_URL = soapObject.get(3).toString(); // download URL
    			appInfo.setDownloadUrl(download_URL);

    			// The code comes straight from the reply instead of being derived from the version
    			// name with convertVersionName2VersionCode.
    			int remote_version_code = Integer.parseInt(soapObject.get(4).toString()); // version code
                appInfo.setRemoteVersionCode(remote_version_code);

    			return appInfo;

    		}
        }

        /**
         * Like checkVersionFromGooglePlay, but a newer remote version leads to the notice dialog,
         * which offers to download the file directly instead of opening a store page.
         */
        private void checkVersionFromElrevia() throws Exception {
            APPInfo appInfo = getVersionCodeFromElrevia();

            int local_version_code = ReusableUtil.GetVersionCode(context);
            // The trailing slash matters, because showDownloadDialog builds the install path by
            // plain concatenation with the file name.
            String local_destination_path = Environment.getExternalStorageDirectory() + "/Download/";
            ReusableUtil.Log(TAG, "local_version_code = " + local_version_code);
            ReusableUtil.Log(TAG, "remote_version_code = " + appInfo.getRemoteVersionCode());

            // Greater-or-equal means an equal code counts as the newest version.
            if (local_version_code >= appInfo.getRemoteVersionCode()) {
                ReusableUtil.Log(TAG, "_alert_message = " + _alert_message);
                if (_alert_message) {
                    _handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ReusableUtil.ToastAlways(context, context.getString(R.string.the_newest_version));
                        }
                    });
                }
            }
            else {
                _handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showNoticeDialog(ReusableUtil.GetVersionName(context),
                                appInfo.getRemoteVersionName(),
                                local_destination_path,
                                appInfo.getDownloadUrl()
                                );
                    }
                });
            }
        }

        /**
         * Creates dialogs, so it must run on the Handler's thread; "update now" closes this dialog
         * before opening the download dialog.
         */
        private void showNoticeDialog(String current_version, String new_version, final String local_destination_path, final String download_URL) {
            String title = context.getString(R.string.app_name) + " " + context.getString(R.string.update);
            String msg = context.getString(R.string.update_info).
                    replace("#1",current_version).
                    replace("#2",new_version);

            AlertDialog dialog = ReusableUtil.createMsgDialogWithTitle2Button(context, msg, title,
                    context.getString(R.string.update_now), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showDownloadDialog(local_destination_path, download_URL);
                        }
                    }, context.getString(R.string.later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /**
         * Runs on the thread started from the download dialog's onShow. It streams the URL into
         * local_destination_path/filename, overwriting any file already there, and updates the
         * progress bar. Only a completed loop enables the install button; any exception is logged
         * and the button stays disabled. The return value is always null.
         */
        private String downLoadFile(ProgressDialog progressDialog, String local_destination_path,
                String download_URL, String filename) {

            HttpURLConnection connection = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try
            {
                URL url = new URL(download_URL);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();
                // Stored as a double so that the division below gives a fraction instead of an
                // integer zero.
                double file_size_from_server = (double)connection.getContentLength();// 遠端檔案大小

                fos = new FileOutputStream(new File(local_destination_path, filename));

                is = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int recvBytes;
                int total_recieved_bytes = 0;
                while ((recvBytes = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, recvBytes);
                    // 計算完成的百分比
                    total_recieved_bytes += recvBytes;
                    // For example, 500,000 bytes received of 2,000,000 gives 0.25 * 100 = 25.
                    int progress = (int)((total_recieved_bytes / file_size_from_server) * 100);
                    // 更新進度條
                    progressDialog.setProgress(progress);
                }
                fos.close();
                is.close();

                // The positive button is enabled from the Handler's thread only after the whole
                // body has been written.
                _handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Button button_i_agree = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button_i_agree.setEnabled(true);
                    }
                });

            } catch (Exception e) { ReusableUtil.Log("", e); }
            finally
            {
                // Each close is guarded on its own, so a failing close does not skip the remaining
                // cleanup.
                try { if (fos != null) fos.close(); } catch (Exception ignored) { }
                try { if (is != null) is.close(); } catch (Exception ignored) { }
                if (connection != null) connection.disconnect();
            }

            return null;
        }

        /**
         * True only when the archive can be read with at least one signature, its package name
         * equals this app's, and its signature array equals the installed one element by element
         * in the same order.
         */
        private boolean hasSameSigner(String path_of_new_package) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(path_of_new_package, PackageManager.GET_SIGNATURES);
            // An unreadable or unsigned archive is refused outright.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            try {
                PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                return context.getPackageName().equals(archiveInfo.packageName)
                        && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                // Without installed package info there is nothing to compare against, so the
                // archive is refused.
                return false;
            }
        }

        /**
         * A signer mismatch is logged and nothing is launched; otherwise the system installer is
         * opened through ACTION_VIEW with the package-archive MIME type.
         */
        private void installFile(String path_of_new_package) {

            if (!hasSameSigner(path_of_new_package)) {
                ReusableUtil.Log(TAG, "package signature mismatch: " + path_of_new_package);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Needed because startActivity is called from a Context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(path_of_new_package)), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

        private void showDownloadDialog(final String local_destination_path, final String download_URL) {

            final String filename = download_URL.substring(download_URL.lastIndexOf("/")+1);
            ProgressDialog downloadDialog = new ProgressDialog(context);
            downloadDialog.setIcon(R.drawable.ic_launcher_qmanager_72);
            downloadDialog.setTitle(context.getString(R.string.app_name) + " " + context.getString(R.string.downloading));
            // Network states other than 0 and 1 leave the dialog without a message.
            switch (ReusableUtil.getNetworkState(context))
            {
                case 0: // Wi-Fi
                    downloadDialog.setMessage(context.getString(R.string.downloading));
                    break;
                case 1: // 行動網路
                    downloadDialog.setMessage(context.getString(R.string.download_charge_mobile_fee_msg));
                    break;
            }
            downloadDialog.setProgress(0);
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // The download thread starts only once the dialog is showing, so the progress bar and
            // buttons exist before the first update.
            downloadDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            downLoadFile(downloadDialog, local_destination_path, download_URL, filename);
                        }
                    }).start();
                }
            });

            downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string.install),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is the directory, which ends in a slash, plus the file name
                            // taken from the URL.
                            installFile(local_destination_path + filename);
                            dialog.dismiss();
                        }
                    });

            downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            downloadDialog.show();

            // getButton returns the button only after show(), so disabling must come after it;
            // downLoadFile enables it again when the download finishes.
            Button button_i_agree = downloadDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button_i_agree.setEnabled(false);
        }
    }

    //Variable
    private Context _context;
    private static String TAG = UpdateManager.class.getSimpleName();
    private Handler _handler;
    /**
     * Preferences named "Settings" in mode 0; this instance keeps the LastCheckTime timestamp
     * here.
     */
    private SharedPreferences _settings;
    private SharedPreferences.Editor _editor;
    /**
     * Static, so it is shared by every UpdateManager and both launch paths; each launch removes
     * the pending previous task from its handler before replacing it.
     */
    private static UpdateTask _updateTask;
    /**
     * Used when the auto-update preference has never been written, so a fresh install checks
     * automatically.
     */
    private static final boolean DEFAULT_UPDATE_VALUE = true;

    //Method
    private UpdateManager() {
    }

    /**
     * Registers this object for connectivity broadcasts; it stays registered until stopService is
     * called.
     */
    public UpdateManager(Context context, Handler handler)
    {
        _context = context;
        _handler = handler;
        _settings = context.getSharedPreferences("Settings", 0);
        _editor = _settings.edit();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public static boolean isEnable(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("Settings", 0);
        // The preference key is the string resource value, which the mobile-fee dialog also uses
        // when it writes false.
        boolean b = settings.getBoolean(context.getString(R.string.auto_update_effects), DEFAULT_UPDATE_VALUE);
        return b;
    }

    /**
     * The first call stores the current time and returns true. Later calls return true only when
     * at least 86,400 seconds have passed, and they store the new time before any check runs, so a
     * failed or declined check still uses up the day. For example, a check stored at 10:00 and a
     * broadcast at 09:59 the next day gives 86,340 seconds, which returns false.
     */
    private boolean shouldLaunchUpdateProcedure(Context context, SharedPreferences settings, SharedPreferences.Editor editor)
    {
        // 檢查自動更新開關
        boolean shouldLaunchUpdateProcess = false;
        if (isEnable(context))
        {
            // 檢查是否為第一次試行
            if (!settings.contains("LastCheckTime"))
            {
                editor.putLong("LastCheckTime", System.currentTimeMillis());
                editor.commit();
                shouldLaunchUpdateProcess = true;
            }
            else
            {
                // 檢查上次更新時間是否已過一日
                long lastCheckTime = settings.getLong("LastCheckTime", System.currentTimeMillis());
                long rightNow = System.currentTimeMillis();
                // If the clock has moved backwards, the elapsed value is negative and no check
                // runs until the stored time is passed again.
                long elapsedSeconds = (rightNow - lastCheckTime) / 1000; // 時間經過秒數
                if (elapsedSeconds >= (60*60*24))
                {
                    editor.putLong("LastCheckTime", rightNow);
                    editor.commit();
                    shouldLaunchUpdateProcess = true;
                }
            }
        }
        return shouldLaunchUpdateProcess;
    }

    /**
     * Removes only a still-pending post of the current static task; a worker thread that has
     * already started keeps running.
     */
    public void stopService()
    {
        _context.unregisterReceiver(this);
        _handler.removeCallbacks(_updateTask);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //  STATIC
    //////////////////////////////////////////////////////////////////////////////////////
    public static void launchUpdateProcedure(final Context context, final Handler handler, final boolean isAlertMessage)
    {
        // Network state 0 checks at once, state 1 asks first, and any other state does nothing.
        // The auto-update switch is not consulted here, so direct calls run even when it is off.
        ReusableUtil.Log(TAG, "launchUpdateProcedure");

        switch(ReusableUtil.getNetworkState(context))
        {
            case 0: // Wi-Fi
                ReusableUtil.Log(TAG, "case ReuseableUtil.NETWORK_WIFI:");
                // Removing the queued previous task keeps two posts from both running; the new
                // task has no worker yet, so its run starts a fresh thread.
                if (_updateTask!=null)
                    handler.removeCallbacks(_updateTask);
                _updateTask = new UpdateTask(context, handler, isAlertMessage);
                handler.post(_updateTask); //直接更新
                break;
            case 1: // 行動網路
                ReusableUtil.Log(TAG, "case ReuseableUtil.NETWORK_MOBILE:");
                launchChargeMobileFeeMessage(context, handler, isAlertMessage);
                break;
            default:
                break;
        }
    }

    // 手機在3G/4G網路下進行APP升級作業，提醒會有費用產生訊息
    private static void launchChargeMobileFeeMessage(final Context context, final Handler handler, final boolean isAlertMessage)
    {
        ReusableUtil.Log(TAG, "launchChargeMobileFeeMessage");

        /* 執行 */
        OnClickListener run_it_listener = new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ReusableUtil.Log(TAG, "run_it");
                // Same replacement as the state 0 path, done only after the user agrees to the
                // mobile data use.
                if (_updateTask!=null)
                    handler.removeCallbacks(_updateTask);

                _updateTask = new UpdateTask(context, handler, isAlertMessage);
                handler.post(_updateTask); //直接更新
            }
        };

        /* 停用 */
        OnClickListener disable = new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ReusableUtil.Log(TAG, "disable");
                dialog.dismiss();
                // Declining the warning switches automatic updates off for later broadcasts,
                // although launchUpdateProcedure still runs when called directly.
                SharedPreferences.Editor editor = context.getSharedPreferences("Settings", 0).edit();
                editor.putBoolean(context.getString(R.string.auto_update_effects), false);
                editor.commit();
            }
        };

        /* Generate */
        String title = context.getString(R.string.app_name) + " " + context.getString(R.string.update) + " " +context.getString(R.string.warning);
        // The title is the third argument, after the message.
        AlertDialog dialog = ReusableUtil.createMsgDialogWithTitle2Button(context,
                context.getString(R.string.charge_mobile_fee_msg),title,
                context.getString(R.string.run_it), run_it_listener,
                context.getString(R.string.cancel), disable);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                ReusableUtil.Log(TAG, "OnCancelListener");
                dialog.dismiss();
                SharedPreferences.Editor editor = context.getSharedPreferences("Settings", 0).edit();
                // Back or an outside tap is treated the same as declining, which also disables
                // auto-update.
                editor.putBoolean(context.getString(R.string.auto_update_effects), false);
                editor.commit();
            }
        });

        dialog.show();
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  BroadcastReceiver
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's contents are ignored; the current state is read again on each broadcast.
        // Automatic checks pass true, so the "newest version" toast appears on them too.
        int networkState = ReusableUtil.getNetworkState(_context);
        if ((networkState == 0 || networkState == 1) && shouldLaunchUpdateProcedure(_context, _settings, _editor))
            launchUpdateProcedure(_context, _handler, true);
    }
}
