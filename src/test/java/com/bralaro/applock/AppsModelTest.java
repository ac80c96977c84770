package com.bralaro.applock;

import com.bralaro.qplatform.PackageMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppsModelTest {

    /** This app is found as a launcher app and added again by name: the fingerprint list holds it once. */
    @Test
    public void packageMonitorListsEachAppOnce() {
        new PackageMonitor().init(RuntimeEnvironment.getApplication());

        int count = 0;
        for (AppsModel app : PackageMonitor._fingerprintsAppsModel) {
            if (app.getPackage_Name().equals("com.bralaro.qplatform")) {
                count++;
            }
        }
        assertEquals(1, count);
    }
}
