/*
 * Fetches an advertisement list from a SOAP web service, saves each advert's image into
 * app-private storage and schedules repeating alarms that start this service again to refresh the
 * list. get_ad_list runs ADServiceAsyncTask, which retries the call and passes the response to
 * BroadcastReceiveHandler as an ACTION_AD_SERVICE_RESULT intent. The service registers itself with
 * that handler, so update receives the result, stores the priority table in ADTable and hands the
 * advert entries to SaveADList. SaveADList clears the stored adverts and starts one DL_ADAsyncTask
 * per advert. Each download task inserts its advert through ADManager and sets the next alarm: one
 * day after success, half an hour after failure.
 */
package com.bralaro.ad;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.elrevia.software.patterns.Observer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import utils.ReusableUtil;

public class ADService extends Service implements Observer {
    private static final String TAG = ADService.class.getSimpleName();
    /**
     * Serves three roles: it is the SOAP namespace, the prefix of the service URL in get_ad_list,
     * and the prefix of the SOAPAction in exec.
     */
    private static final String NAMESPACE = ReusableUtil.GetWebServicePath() + "/";
    public static String status_code = "status_code";
    public static String error_text = "error_text";
    public static String methodName = "methodName";
    /**
     * Keeps only the most recently started list request; each call to get_ad_list replaces it.
     */
    private static AsyncTask<Void, Void, HashMap<String, Object>> service;
    /**
     * The first value of each row is compared with the screen height and sent as screen_height,
     * and the second is sent as screen_width. Rows ascend by their first value, so the first match
     * in get_ad_list is the smallest one that fits.
     */
    private static final int[][] ad_size_list = {
            {320, 240},
            {480, 320},
            {640, 480},
            {800, 480},
            {800, 600},
            {854, 480},
            {960, 540},
            {1280, 720},
            {1920, 1080},
    };
    private BroadcastReceiver _receiver;
    /**
     * Replies to bound clients go through IncomingHandler, which hands each message to the default
     * Handler.
     */
    final Messenger _messenger = new Messenger(new IncomingHandler());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check runs this setup once per service instance. A start with the alarm's
        // action ACTION_GET_AD_LIST fetches the list again.
        boolean refetch = intent != null && "ACTION_GET_AD_LIST".equals(intent.getAction());
        if (_receiver == null) {
            ReusableUtil.Log(TAG, "onStartCommand");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_GET_AD_LIST");
            intentFilter.addAction("ACTION_AD_SERVICE_RESULT");
            intentFilter.setPriority(Integer.MAX_VALUE);
            _receiver = BroadcastReceiveHandler.getInstance();
            registerReceiver(_receiver, intentFilter);
            boolean first_time_to_get_ads = getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("first_time_to_get_ads", true);
            // The list is fetched on the first start of a service instance only while no download
            // has ever succeeded (the flag is cleared in DL_ADAsyncTask), or when the alarm's
            // action asked for it.
            if (first_time_to_get_ads || refetch) {
                get_ad_list(this);
            }
            BroadcastReceiveHandler.getInstance().register(this);
        } else if (refetch) {
            get_ad_list(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return _messenger.getBinder();
    }

    /**
     * Builds the request parameters from the stored screen height and starts the SOAP call in the
     * background; the result comes back later through update, not from this method.
     */
    public void get_ad_list(Context context) {
        try {
            String URL = NAMESPACE + "AD/FQAD/get_ad_list_services.php";
            String METHOD_NAME = "get_ad_list";
            Map<String, String> propertys = new HashMap<String, String>();
            SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            int height = settings.getInt("ScreenHeight", 0);
            settings.getInt("ScreenWidth", 0);
            // pick the smallest listed size that covers the screen height
            for (int i = 0; i < ad_size_list.length; i++) {
                // Example: a stored height of 700 skips 320 to 640 and stops at {800, 480},
                // sending screen_height "800" and screen_width "480". A missing height reads as 0
                // and matches the first row.
                if (ad_size_list[i][0] >= height) {
                    propertys.put("screen_width", Integer.toString(ad_size_list[i][1]));
                    propertys.put("screen_height", Integer.toString(ad_size_list[i][0]));
                    break;
                }
            }
            // Heights above 1920 match no row, so the largest size is used.
            if (propertys.isEmpty()) {
                propertys.put("screen_width", "1080");
                propertys.put("screen_height", "1920");
            }
            service = new ADServiceAsyncTask(context, URL, METHOD_NAME, propertys).execute();
        } catch (Exception e) {
            ReusableUtil.Log(TAG, e);
        }
    }

    @Override
    public void onCreate() {
        ReusableUtil.Log(TAG, "ADService onCreate!");
        super.onCreate();
    }

    /**
     * Runs on the main thread after a successful get_ad_list result. Every stored advert is
     * removed first, and each advert is inserted again only after its own image download succeeds.
     */
    public void SaveADList(Vector<SoapObject> AD_List) {
        ADManager admanager = new ADManager(this);
        admanager.removeAllAD();
        ArrayList<ADTable.AD_Item> ad_list = new ArrayList<>();
        for (SoapObject item_orig : AD_List) {
            String AD_id = null;
            int AD_priority = 0;
            String AD_url = "";
            String AD_banner_imgurl = "";
            String AD_fullscreen_imgurl = "";
            int show_type = 0;
            // Each child of an advert is a key/value pair; keys that are not recognised are
            // ignored. A missing AD_id stays null, and a non-numeric priority or show_type throws
            // NumberFormatException.
            for (int i = 0; i < item_orig.getPropertyCount(); i++) {
                SoapObject item = (SoapObject) item_orig.getProperty(i);
                String key = item.getProperty("key").toString();
                String value = item.getProperty("value").toString();
                if (key.equals("AD_id"))
                    AD_id = value;
                else if (key.equals("AD_priority"))
                    AD_priority = Integer.parseInt(value);
                else if (key.equals("AD_url"))
                    AD_url = value;
                else if (key.equals("AD_banner_imgurl"))
                    AD_banner_imgurl = value;
                else if (key.equals("AD_fullscreen_imgurl"))
                    AD_fullscreen_imgurl = value;
                else if (key.equals("show_type"))
                    show_type = Integer.parseInt(value);
            }
            ReusableUtil.Log(TAG, "Kai AD_id = " + AD_id);
            ADTable.AD_Item ad_item = new ADTable.AD_Item(AD_id, AD_priority, AD_url, AD_banner_imgurl, AD_fullscreen_imgurl, show_type, "");
            ad_list.add(ad_item);
        }
        for (int i = 0; i < ad_list.size(); i++) {
            ADTable.AD_Item ad = ad_list.get(i);
            // The index is passed to the task but not read by the download code.
            DL_ADAsyncTask dl_ad = new DL_ADAsyncTask(this, ad, i);
            dl_ad.execute();
        }
    }

    /**
     * Called by BroadcastReceiveHandler with an Intent. ACTION_GET_AD_LIST requests a new fetch,
     * and ACTION_AD_SERVICE_RESULT carries the map that ADServiceAsyncTask.exec built.
     */
    @Override
    public void update(Object arg) {
        Intent intent = (Intent) arg;
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("ACTION_AD_SERVICE_RESULT")) {
                Map<String, Object> map = (Map<String, Object>) intent.getSerializableExtra("RESULT");
                ReusableUtil.Log(TAG, map.toString());
                // Status "0" means success. The exception marker "2" and any other status leave
                // the stored adverts unchanged.
                if (map.get(status_code).equals("0")) {
                    if (map.get(methodName).equals("get_ad_list")) {
                        Vector<SoapObject> ADPriorityList = (Vector<SoapObject>) map.get("AD_priority_list");
                        // The priority table must be stored before SaveADList, because each
                        // download task's onPostExecute reads it to translate the advert's
                        // priority.
                        ADTable.setADPrioritList(ADPriorityList);
                        Vector<SoapObject> AD_List = (Vector<SoapObject>) map.get("AD_List");
                        SaveADList(AD_List);
                    }
                }
            } else if (action.equals("ACTION_GET_AD_LIST")) {
                get_ad_list(this);
            }
        }
    }

    class IncomingHandler extends Handler {
        public IncomingHandler() {
            ReusableUtil.Log(TAG, "IncomingHandler");
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }
    }

    private class ADServiceAsyncTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        /**
         * Status written into the result map when a call throws. doInBackground retries while it
         * sees this value.
         */
        String excptionError = "2";
        private Context context;
        private String URL;
        private String METHOD_NAME;
        private Map<String, String> propertys;

        public ADServiceAsyncTask(Context context, final String URL, String METHOD_NAME, Map<String, String> propertys) {
            ReusableUtil.Log(TAG, "METHOD_NAME = " + METHOD_NAME);
            this.context = context;
            this.URL = URL;
            this.METHOD_NAME = METHOD_NAME;
            this.propertys = propertys;
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            super.onPostExecute(result);
            ReusableUtil.Log(TAG, "onPostExecute");
            // Posting to a Handler created here defers the notification to a later turn of the
            // current thread's message loop instead of running it inside onPostExecute.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_AD_SERVICE_RESULT");
                    intent.putExtra("RESULT", result);
                    BroadcastReceiveHandler.getInstance().notifyAll(intent);
                }
            });
        }

        /**
         * Makes one SOAP call. On success the map holds the method name plus every top-level
         * property of the response body under its own name, so status_code and the list vectors
         * come from the server. On any exception the map holds the method name, status "2" and the
         * exception message.
         */
        private HashMap<String, Object> exec() {
            HashMap<String, Object> map = new HashMap<String, Object>();
            try {
                ReusableUtil.Log(TAG, METHOD_NAME + " propertys = " + propertys);
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                final int mapSize = propertys.size();
                // Both arrays are taken from the same unmodified HashMap, so they share its
                // iteration order and each key lines up with its value.
                for (int i = 0; i < mapSize; i++) {
                    String k = (String) propertys.keySet().toArray()[i];
                    String v = (String) propertys.values().toArray()[i];
                    request.addProperty(k, v);
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                // Network timeout of 10 * 1000 = 10000 milliseconds.
                HttpTransportSE ht = new HttpTransportSE(URL, 10 * 1000);
                ht.call(NAMESPACE + METHOD_NAME, envelope);
                SoapObject soapObject = (SoapObject) envelope.bodyIn;

                // Set before the response is copied in, so a response property with the same name
                // would replace it.
                map.put(methodName, METHOD_NAME);
                final int soapObjectPropertyCount = soapObject.getPropertyCount();
                for (int i = 0; i < soapObjectPropertyCount; i++) {
                    PropertyInfo p = new PropertyInfo();
                    soapObject.getPropertyInfo(i, p);
                    map.put(p.getName(), p.getValue());
                }
            } catch (Exception e) {
                ReusableUtil.Log(TAG, "" + e.getMessage());
                map.put(methodName, METHOD_NAME);
                map.put(status_code, excptionError);
                map.put(error_text, e.getMessage());
            }
            return map;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... arg0) {
            final int retry = 5;
            HashMap<String, Object> map = null;
            for (int i = 0; i < retry; i++) {
                map = exec();
                if (!map.get(status_code).equals(excptionError))
                    break;
            }
            return map;
        }
    }

    /**
     * Downloads one advert image and, on the main thread, saves the advert and schedules the next
     * refresh. doInBackground returns null on success and "ERROR" on failure.
     */
    private class DL_ADAsyncTask extends AsyncTask<Object, Object, String> {
        private static final String error = "ERROR";
        private ADTable.AD_Item ad_item;
        private int index;
        private Context context;
        private String DownloadUrl;
        private File filePath;

        DL_ADAsyncTask(Context context, ADTable.AD_Item ad_item, int index) {
            this.ad_item = ad_item;
            this.context = context;
            this.index = index;
        }

        /**
         * Rejects any name whose canonical path falls outside dir, such as one containing "../",
         * by throwing IOException, which doInBackground turns into a failed download.
         */
        private File fileInDir(File dir, String name) throws IOException {
            File file = new File(dir, name);
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
                throw new IOException("Invalid file name: " + name);
            return file;
        }

        @Override
        protected String doInBackground(Object... params) {
            String s;
            try {
                File banner_dir = getDir("AD_BANNER", Context.MODE_PRIVATE);
                if (!banner_dir.exists())
                    banner_dir.mkdirs();
                File fullscreen_dir = getDir("AD_FULLSCREEN", Context.MODE_PRIVATE);
                if (!fullscreen_dir.exists())
                    fullscreen_dir.mkdirs();
                // Picks the banner or full-screen image by show type. Any other type leaves
                // DownloadUrl null, so new URL(null) throws MalformedURLException and the download
                // fails.
                if (ad_item.get_show_type() == ADTable.AD_Item.TYPE_BANNER) {
                    DownloadUrl = ad_item.get_banner_img_url();
                    // The file name is the advert id plus the last four characters of the URL.
                    // Example: id "12" and ".../a.png" give "12.png". A URL shorter than four
                    // characters throws IndexOutOfBoundsException, which is caught below.
                    filePath = fileInDir(banner_dir, ad_item.get_id() + ad_item.get_banner_img_url().substring(ad_item.get_banner_img_url().length() - 4));
                } else if (ad_item.get_show_type() == ADTable.AD_Item.TYPE_FULL_SCREEN) {
                    DownloadUrl = ad_item.get_fullscreen_img_url();
                    filePath = fileInDir(fullscreen_dir, ad_item.get_id() + ad_item.get_fullscreen_img_url().substring(ad_item.get_fullscreen_img_url().length() - 4));
                }
                URL url = new URL(DownloadUrl);
                URLConnection ucon = url.openConnection();
                InputStream is = ucon.getInputStream();
                try {
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // The whole image is held in memory, and the file is created only once the
                    // stream has been fully read. 5000 is only the initial capacity; the buffer
                    // grows as needed.
                    ByteArrayBuffer buf = new ByteArrayBuffer(5000);
                    int current;
                    while ((current = bis.read()) != -1)
                        buf.append((byte) current);
                    FileOutputStream fos = new FileOutputStream(filePath);
                    try {
                        fos.write(buf.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
                return null;
            } catch (IOException | IndexOutOfBoundsException e) {
                ReusableUtil.Log(TAG, "Error: " + e);
                s = error;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                ADManager ad_manager = new ADManager(context);
                ad_item.set_local_path(filePath.getAbsolutePath());
                // The server's AD_priority is looked up as an id in the priority table and
                // replaced by that entry's priority. With no matching id it is kept unchanged.
                for (ADTable.AD_Priority_Item ad_priority : ADTable.getADPriorityList()) {
                    if (ad_item.get_priority() == ad_priority.id) {
                        ad_item.set_priority(ad_priority.priority);
                        break;
                    }
                }
                ad_manager.insertAD(ad_item);
                Intent localIntent = new Intent(context, ADService.class);
                localIntent.setAction("ACTION_GET_AD_LIST");
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                // The intent and request code 0 are the same on both branches, so each completed
                // task replaces the previous alarm, and the last task to finish decides whether
                // the next refresh comes in a day or in half an hour.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, localIntent, 0);
                //这里的数值是表示，开始的时间和以后的间隔时间
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
                SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                // Cleared after a successful download, so later service instances fetch only when
                // the alarm asks.
                settings.edit().putBoolean("first_time_to_get_ads", false).commit();
            } else {
                ReusableUtil.Log(TAG, error);
                // On failure nothing is inserted, and a sooner retry is scheduled.
                Intent localIntent = new Intent(context, ADService.class);
                localIntent.setAction("ACTION_GET_AD_LIST");
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, localIntent, 0);
                //这里的数值是表示，开始的时间和以后的间隔时间
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            }
        }
    }

    public class SyncAdapter extends AbstractThreadedSyncAdapter {

        public SyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            return;
        }
    }
}
