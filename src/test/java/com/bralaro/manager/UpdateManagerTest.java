/*
 * Runs the daily update check with an installed version code lower than the one AccountServer
 * lists. setUp starts that server and reports Wi-Fi as the active, connected network. The test
 * builds an UpdateManager and sends a connectivity broadcast. It then pumps the main looper until
 * an alert dialog appears, presses the dialog's positive button, and expects a store intent for
 * this package plus a LastCheckTime entry in Settings.
 */
package com.bralaro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.bralaro.qplatform.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.webservice.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily app-update check that a connectivity change starts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity exists, so anything built afterwards can reach
        // it.
        AccountServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the Wi-Fi type, subtype 0, available = true and
        // the plain CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void newerVersionOnTheServerIsOfferedFromTheStore() throws Exception {
        // An older build is installed than the one the service lists (version code 1).
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Both the int and the long version code are set to 0, so whichever one the manager reads
        // is below the listed code 1.
        installed.versionCode = 0;
        installed.setLongVersionCode(0);
        // The manager is built before the broadcast is sent, because the test relies on it
        // reacting to that broadcast.
        new UpdateManager(activity, new Handler());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The loop polls for up to 1500 × 20 ms = 30 s. It idles the main looper each round so
        // that work posted from a background thread, such as showing the dialog, actually runs.
        for (int i = 0; i < 1500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no update offered", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's result may be posted, so the looper is idled before reading the started
        // activity.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The positive button must open the store page for this app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.getSharedPreferences("Settings", 0).contains("LastCheckTime"));
    }
}
