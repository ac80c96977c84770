/*
 * Listens on BroadcastReceiveHandler's bus with an Observer that records each message's Intent
 * action. It then drives RequestAddAdministratorActivity twice, once answered with RESULT_OK and
 * once with RESULT_CANCELED. Each run checks that the activity asks the system to add DeviceAdmin,
 * finishes after the answer, and sends exactly one message. The OK answer must produce
 * ACTION_GOT_ADMIN and the cancel answer ACTION_REJECT_ADMIN.
 */
package com.bralaro.qplatform;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elrevia.software.patterns.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestAddAdministratorActivityTest {
    /**
     * The listener writes this list and answer() reads it; answer() clears it before each run.
     */
    private final List<String> heard = new ArrayList<String>();

    /** Asks for DeviceAdmin and tells the screen-lock switch the answer: granted or not. */
    @Test
    public void asksForDeviceAdminAndAnswersTheBus() throws Exception {
        Observer listener = new Observer() {
            @Override
            public void update(Object message) {
                // Every message on the bus is cast to an Intent, so anything else sent there would
                // fail this listener.
                heard.add(((Intent) message).getAction());
            }
        };
        BroadcastReceiveHandler.getInstance().register(listener);
        try {
            assertEquals(QConfig.QAction.ACTION_GOT_ADMIN, answer(Activity.RESULT_OK));
            assertEquals(QConfig.QAction.ACTION_REJECT_ADMIN, answer(Activity.RESULT_CANCELED));
        } finally {
            // The listener is unregistered in finally so that it does not stay on the shared bus
            // after a failed assertion.
            BroadcastReceiveHandler.getInstance().unregister(listener);
        }
    }

    private String answer(int resultCode) throws Exception {
        heard.clear();
        RequestAddAdministratorActivity activity =
                Robolectric.buildActivity(RequestAddAdministratorActivity.class).setup().get();
        // Setting up the activity must already have started the system's add-device-admin request,
        // for this app's DeviceAdmin component.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(activity, DeviceAdmin.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The request's answer is delivered with the given result code and no data.
        shadowOf(activity).receiveResult(request, resultCode, null);
        // The loop polls for up to 200 × 10 ms = 2 s. It idles the main looper until the bus
        // message arrives.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Exactly one message per answer, so a duplicate broadcast would fail here.
        assertEquals(1, heard.size());
        return heard.get(0);
    }
}
