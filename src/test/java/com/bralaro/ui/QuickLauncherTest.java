/*
 * Replays what the system does when a scanner is plugged in while none of the app's screens is
 * running. The attach intent builds TransmitorActivity, whose started service must be
 * WatchService. That service is run by hand, after which LaunchActivity must be the next started
 * activity. The launcher then shows the quick-launcher dialog, whose first fingerprint app is this
 * package, and its negative button finishes the launcher. setUp gives each test a fresh process
 * and scanner, and tearDown releases the device manager and detaches the scanner.
 */
package com.bralaro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.bralaro.applock.AppsModel;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.qplatform.R;
import com.bralaro.service.WatchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.usb.QCase1StandIn;

/** Plugging a scanner in while none of the app's screens runs opens the quick launcher. */
@RunWith(RobolectricTestRunner.class)
public class QuickLauncherTest {
    private Application app;
    private QCase1StandIn scanner;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        scanner = new QCase1StandIn("20160315000000007777", "00112233445566778899aabbccddeeff00112233");
    }

    @After
    public void tearDown() {
        QDeviceManager.getInstance(app).release();
        scanner.detach(app);
    }

    @Test
    public void pluggingAScannerInOpensTheQuickLauncher() throws Exception {
        // The scanner is attached first, so the device in the attach intent is already present.
        scanner.attach(app, true);
        // the system starts the activity that filters USB_DEVICE_ATTACHED
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, scanner.device);
        Activity transmitor = Robolectric.buildActivity(TransmitorActivity.class, attached).setup().get();
        // the system runs the service it started
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WatchService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WatchService.class, service).create().startCommand(0, 1);
        Intent next = shadowOf(transmitor).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        Screens.idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.quick_launcher), shadowOf(dialog).getTitle().toString());
        // the fingerprint apps: this one
        GridView fingerApps = (GridView) ((ViewFlipper) dialog.findViewById(R.launch_dialog.finger_apps)).getChildAt(0);
        assertEquals(app.getPackageName(), ((AppsModel) fingerApps.getItemAtPosition(0)).getPackage_Name());

        // The negative button closes the dialog and, after 100 ms, the launcher is finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idleFor(100);
        assertTrue(launcher.isFinishing());
    }
}
