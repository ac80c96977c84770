/*
 * Robolectric tests for the ad flow against a local AccountServer. Starting ADService fetches the
 * ad list and downloads two images, which ADManager then holds. The awaitAds helper polls
 * ADManager while idling the main looper until both ads are stored. The first test follows an ad
 * into ScreenLockADView and its web page. The second test replays the service's daily alarm intent
 * to fetch the list again.
 */
package com.bralaro.ad;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.screenlock.ui.ScreenLockADView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import standin.webservice.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad list: fetched from the ad service, stored with its images, shown on the lock screen, fetched again by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class ADServiceTest {
    private Application app;
    /**
     * The server's base address, which is the prefix of the expected ad page URL.
     */
    private String base;
    private ServiceController<ADService> service;

    @Before
    public void setUp() throws Exception {
        base = AccountServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Both tests assign service before this runs, so the receiver the service registered is
        // always removed and cannot leak into the next test.
        BroadcastReceiveHandler.getInstance().unregister(service.get());
    }

    @Test
    public void fetchedAdIsShownAndItsTapOpensTheAdPage() throws Exception {
        // The account id is set before the service starts, because it ends up in the ad page URL
        // checked below.
        QAccountManager.getInstance(app).setLoginAccountId("100077");
        service = Robolectric.buildService(ADService.class).create().startCommand(0, 1);
        List<ADTable.AD_Item> ads = awaitAds();
        for (ADTable.AD_Item ad : ads) {
            File image = new File(ad.get_local_path());
            assertTrue(image.length() > 0);
            // The folder depends on show type: type 1 is stored under AD_BANNER, and any other
            // type under AD_FULLSCREEN.
            assertEquals(app.getDir(ad.get_show_type() == 1 ? "AD_BANNER" : "AD_FULLSCREEN", Context.MODE_PRIVATE), image.getParentFile());
        }
        // The flag defaults to true here, so reading false proves the service wrote it after
        // fetching.
        assertTrue(!app.getSharedPreferences("Settings", 0).getBoolean("first_time_to_get_ads", true));

        ScreenLockADView adView = new ScreenLockADView(app);
        View root = adView.getView();
        assertTrue(((ImageView) root.findViewById(R.adfragment.adImage)).getDrawable() instanceof BitmapDrawable);
        root.findViewById(R.adfragment.clickView).performClick();
        ADWebView web = (ADWebView) root.findViewById(R.adfragment.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The server's base address plus the ad page path, with ADid 2 and the account id 100077
        // set at the start.
        assertEquals(base + "/AD/FQAD/ad_page.php?ADid=2&account_id=100077", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dailyAlarmFetchesTheListAgain() throws Exception {
        service = Robolectric.buildService(ADService.class).create().startCommand(0, 1);
        awaitAds();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The message is shown on failure: the first trigger must fall more than an hour after
        // now, not at once.
        assertTrue("due at once", alarm.triggerAtTime - SystemClock.elapsedRealtime() > AlarmManager.INTERVAL_HOUR);
        Intent refetch = shadowOf(alarm.operation).getSavedIntent();

        // Clearing the stored ads first means awaitAds can pass only if the replayed intent stores
        // them again.
        new ADManager(app).removeAllAD();
        assertEquals(0, new ADManager(app).getAllAD().size());
        // A new start id, 2, delivers the alarm's intent as a second start command.
        service.withIntent(refetch).startCommand(0, 2);
        awaitAds();
    }

    /** Waits for the list call and both image downloads, and returns the stored ads. */
    private List<ADTable.AD_Item> awaitAds() throws Exception {
        List<ADTable.AD_Item> ads = new ADManager(app).getAllAD();
        // The loop runs up to 1500 rounds of 20 ms, about 30 seconds, and idles the main looper in
        // each round so posted download callbacks can run.
        for (int i = 0; i < 1500 && ads.size() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            ads = new ADManager(app).getAllAD();
        }
        // Exactly two ads are expected: one list call and its two images.
        assertEquals(2, ads.size());
        return ads;
    }
}
