package com.bralaro.hardware.touchsensor.CardinalP;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.usb.FingerImages;
import standin.usb.Q360StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The Q360 capture that enrol and verify rest on. The matcher's licence refuses this machine, so
 * the test starts past it, at the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    @Test
    public void touchIsReportedOnceAndReleaseHandsBackTheTouchedImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Q360StandIn plate = new Q360StandIn();
        plate.attach(app, true);
        byte[] finger = FingerImages.finger(3, Sensor.SENSOR_WIDTH, Sensor.SENSOR_HEIGHT);
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        new Sensor().startCapture(app, new Sensor.ImageCaptureEvent() {
            public void onFingerOn() {
                events.add("on");
            }

            public void onImage(byte[] raw) {
                events.add("image");
            }

            public boolean onFingerOff(byte[] raw) {
                events.add(raw.clone());
                return false;
            }
        });
        while (plate.framesSent() < 2)
            Thread.sleep(5);
        plate.touch(finger);
        assertEquals("on", events.poll(5, TimeUnit.SECONDS));
        assertEquals("image", events.poll(5, TimeUnit.SECONDS));
        plate.lift();

        // Every eighth column is a line the driver overwrites with its right neighbour.
        for (int i = 0; i < finger.length; i += 8)
            finger[i] = finger[i + 1];
        assertArrayEquals(finger, (byte[]) events.poll(5, TimeUnit.SECONDS));
    }
}
