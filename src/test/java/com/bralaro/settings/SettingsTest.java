/*
 * Exercises two Settings rows reached from the hub. The sound test counts the bytes written to any
 * AudioTrack while a refused fingerprint plays out, once before and once after a tap on the
 * sound-effects row. The count must go from positive to zero. The timeout test picks the
 * user-defined entry of the auth-time chooser and types two delays. The value 7 leaves the
 * positive button disabled, while 15 is saved as the delay in seconds.
 */
package com.bralaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.bralaro.manager.AuthTimeoutManager;
import com.elrevia.hardware.samsung.SamsungFingerprintManager;
import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.verify.VerifySamsungFingerprint;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowAlertDialog;

import utils.SwitchPage;

/** Rows of Settings, reached from the hub. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void withSoundEffectsOffARefusedFingerPlaysNothing() throws Exception {
        Application app = Screens.newProcess();
        SpassFingerprint.reset();
        Screens.registerAndLogIn("secret1");
        // The registration is answered by touching left-thumb, so that is the enrolled finger.
        // Every later touch uses right-index, which is not enrolled and is refused.
        SamsungFingerprintManager.getInstance(app).registerFinger(app, new SamsungFingerprintManager.FingerprintRegisterListener() {
            public void onFinished() {
            }
        });
        SpassFingerprint.touch("left-thumb");
        // The running total of audio bytes. An AtomicInteger lets the listener add from whichever
        // thread writes the audio while the test reads it.
        final AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
                written.addAndGet(data.length);
            }
        });

        FragmentActivity main = Screens.launch();
        Screens.touchSamsungSensor("right-index");
        // the verifying animation plays out, then the refusal's
        Screens.idleFor(5000);
        // A positive count shows the refusal produced sound before the setting was changed.
        assertTrue("the refusal sounds while sound effects are on", written.get() > 0);
        // The main screen is finished and closed, so the hub and the second verification each
        // start from a new activity.
        main.finish();
        Screens.close(main);

        FragmentActivity hub = Screens.hub("secret1");
        SwitchPage.switchPage(hub, SwitchPage.Page.Setting);
        // A single tap with no dialog to confirm; the final assertion relies on it having turned
        // sound effects off.
        Screens.page(hub, Settings.class).getView().findViewById(R.settings.sound_effect_layout).performClick();
        hub.finish();
        Screens.close(hub);

        // The counter restarts so that only audio from the second refusal is counted.
        written.set(0);
        Screens.choose(Screens.launch(), VerifySamsungFingerprint.class);
        Screens.touchSamsungSensor("right-index");
        // the verifying animation plays out, then the refusal's
        Screens.idleFor(5000);
        // Same finger, same wait, yet no byte may be written now.
        assertEquals(0, written.get());
    }

    @Test
    public void aCustomTimeoutOutside10To999CannotBeSaved() throws Exception {
        Application app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
        FragmentActivity hub = Screens.hub("secret1");
        SwitchPage.switchPage(hub, SwitchPage.Page.Setting);
        Screens.page(hub, Settings.class).getView().findViewById(R.settings.auth_time_layout).performClick();
        // The chooser dialog's view is the ListView of choices. The user-defined row's index comes
        // from AuthTimeoutManager.Value.mUser, so the test follows that enum's order.
        ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        int customize = AuthTimeoutManager.Value.mUser.getIndex();
        // performItemClick needs the row view, built here from the adapter, plus the row's
        // position and id, both set to the index.
        choices.performItemClick(choices.getAdapter().getView(customize, null, choices), customize, customize);
        Screens.idleFor(200);

        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) custom.findViewById(R.user_defined_auth_dialog.delay_edit)).setText("7");
        // A delay of 7 keeps the positive button disabled, so it cannot be saved.
        assertFalse(custom.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) custom.findViewById(R.user_defined_auth_dialog.delay_edit)).setText("15");
        // After typing 15 the positive button is clicked, and the manager must then hold 15
        // seconds.
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleFor(0);
        assertEquals(15, AuthTimeoutManager.getInstance(app).getSelectDelaySeconds());
    }
}
