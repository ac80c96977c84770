/*
 * Checks the password page of the verify pager in a fresh process where an account is logged in
 * with "secret1". With the stored offline token, a wrong password puts an error on the field and
 * the right one grants. Once the token key is removed from the PasswordManager preferences, the
 * account service checks the password and its refusal appears as a toast. passwordPage, password
 * and submit are package-level helpers.
 */
package com.bralaro.ui.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bralaro.qplatform.R;
import com.bralaro.ui.Screens;
import com.bralaro.ui.component.QEditText;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account password on the verify pager at the app's start, checked on the phone or by the account service. */
@RunWith(RobolectricTestRunner.class)
public class PasswordVerifyTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.newProcess();
        Screens.registerAndLogIn("secret1");
    }

    @Test
    public void offlineTheRightPasswordGrantsAndAWrongOneIsRefused() throws Exception {
        FragmentActivity activity = Screens.launch();
        View page = passwordPage(activity);

        submit(page, "secret2");
        // The offline refusal shows as this error text on the inner EditText.
        assertEquals(activity.getString(R.string.passwords_do_not_match), password(page).getEditText().getError().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        submit(page, "secret1");
        Screens.awaitGrant(activity);
    }

    @Test
    public void onlineWithoutAnOfflineTokenTheServiceChecksThePassword() throws Exception {
        // An account logged in by a version that kept no offline token.
        app.getSharedPreferences("Settings.PasswordManager", 0).edit().remove("KEY_SECURE_TOKEN").commit();
        // The activity is launched after the token is removed, so the verify pager starts without
        // it.
        FragmentActivity activity = Screens.launch();
        View page = passwordPage(activity);

        submit(page, "secret2");
        // The service answers asynchronously, so this waits until any toast has appeared.
        Screens.waitFor("refusal shown", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // A refusal starts no activity.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        submit(page, "secret1");
        Screens.awaitGrant(activity);
    }

    static View passwordPage(FragmentActivity activity) throws Exception {
        // Switches MainVerify's pager to VerifyPassword and returns that page's view.
        return Screens.choose(activity, VerifyPassword.class).getView();
    }

    static QEditText password(View page) {
        // QEditText wraps an EditText, reached through getEditText for typing and for reading
        // errors.
        return (QEditText) page.findViewById(R.verify_password.password);
    }

    static void submit(View page, String password) {
        password(page).getEditText().setText(password);
        page.findViewById(R.verify_password.submit).performClick();
        // The 100 ms idle lets an offline check finish; the online test waits for its answer
        // separately.
        Screens.idleFor(100);
    }
}
