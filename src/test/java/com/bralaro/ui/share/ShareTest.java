package com.bralaro.ui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.bralaro.control.login.PasswordLoginControl;
import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.manager.SNManager;
import com.bralaro.ui.Screens;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.QPlatformActivity;
import com.bralaro.ui.component.FileBrowserListView;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.webservice.AccountServer;
import utils.LoginUtils;

/**
 * From the main screen's share button: the user picks a chat app, writes a message, may attach a
 * file, and sends. The chat app gets the message with the share's link, and the link opens what
 * was shared with the receiving account's key.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Package of the fake chat app; send asserts that the share intent goes to it.
     */
    private static final String CHAT = "org.example.chat";
    private ActivityController<QPlatformActivity> screen;
    private QPlatformActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    /** A new process each test: the account singletons start empty. */
    @Before
    public void setUp() throws Exception {
        Screens.resetSingletons(QAccountManager.class, QKeyManager.class, PasswordManager.class, SNManager.class, LocalLoginManager.class, AuthTimeoutManager.class, AuthModeManager.class);
        // The login comes before the activity is built, so QPlatformActivity starts with an
        // account.
        logIn();
        // Builds the one app the share grid should list: activity CHAT.Compose in package CHAT,
        // labelled "Chat".
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = CHAT;
        chat.activityInfo.name = CHAT + ".Compose";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = CHAT;
        chat.nonLocalizedLabel = "Chat";
        // The shadow package manager answers only this intent with the chat app: ACTION_SEND,
        // default category, type text/plain.
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, chat);

        screen = Robolectric.buildActivity(QPlatformActivity.class).setup();
        activity = screen.get();
        // Runs the work queued during start-up before the share button is clicked.
        idle();
        activity.findViewById(R.qplatform_activity.share_but).performClick();
        idle();
        GridView apps = (GridView) page(ShareInputMessageWithApp.class).findViewById(R.share_input_message_with_apps.main_grid);
        // Only the fake app was registered, so the grid must hold exactly one entry.
        assertEquals(1, apps.getAdapter().getCount());
        // Clicks position 0 with no view and id 0; the adapter position is what selects the app.
        apps.performItemClick(null, 0, 0);
        idle();
    }

    @After
    public void tearDown() {
        // Walks the activity back down its lifecycle so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void messageGoesToTheChosenAppWithTheShareLink() throws Exception {
        String link = send("Hello there");
        // The link must serve the message text as UTF-8 bytes.
        assertEquals("Hello there", new String(open(link), "UTF-8"));
        // a per cent sign is sent as typed
        assertEquals("Save 50% today", new String(open(send("Save 50% today")), "UTF-8"));
    }

    @Test
    public void attachedFileOpensWithTheReceiversKey() throws Exception {
        // an earlier share from the same screen takes no part in this one
        send("Hello there");

        // Seed 7 gives the same 5000 bytes on every run; random binary content shows the link
        // returns bytes unchanged.
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        // Written at the root of external storage; the browser below is expected to show this file
        // in its first row.
        File file = new File(Environment.getExternalStorageDirectory(), "report.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();

        View page = page(ShareInputMessageContent.class);
        // The attachment button opens the SelectFileBrowser page.
        page.findViewById(R.share_input_message_content.btn_attachment).performClick();
        idle();
        View browser = page(SelectFileBrowser.class);
        FileBrowserListView files = (FileBrowserListView) browser.findViewById(R.share_input_file_select.file_browser_listview);
        // getChildAt(0) is the first laid-out row of the list; its checkbox marks report.bin.
        files.getChildAt(0).findViewById(R.file_select_item.target_checkbox).performClick();
        // OK returns to the message page with the file attached.
        browser.findViewById(R.share_input_file_select.button_ok).performClick();
        idle();

        // With a file attached, the link must serve the file's bytes rather than the message.
        String link = send("Here is the report");
        assertArrayEquals(content, open(link));
    }

    /** Sends the message; returns the link in the text that the chat app is given. */
    private String send(String message) throws Exception {
        View page = page(ShareInputMessageContent.class);
        ((EditText) page.findViewById(R.share_input_message_content.text_share_message)).setText(message);
        page.findViewById(R.share_input_message_content.button_send).performClick();
        // The text given to the chat app must be the message, the link label string, a space, and
        // then the link; whatever follows the prefix is returned.
        String prefix = message + activity.getString(R.string.share_input_message_text_message_with_link) + " ";
        // Polls up to 3000 times with a 20 ms sleep, about a minute, idling the main looper each
        // time so results posted by background work are delivered.
        for (int i = 0; i < 3000; i++) {
            idle();
            // getNextStartedActivity takes the intent off the queue, so any other started activity
            // is consumed and skipped.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_SEND.equals(started.getAction())) {
                assertEquals(CHAT, started.getComponent().getPackageName());
                String text = started.getStringExtra(Intent.EXTRA_TEXT);
                assertTrue(text, text.startsWith(prefix));
                return text.substring(prefix.length());
            }
            Thread.sleep(20);
        }
        // Reached only when no ACTION_SEND intent was started in all the polls.
        throw new AssertionError("nothing sent to the chat app");
    }

    private static byte[] open(String link) throws Exception {
        // Reads the whole response of a GET on the link into memory.
        InputStream in = new URL(link).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end; only the n bytes actually read are copied each time.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private View page(Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the type that has one; a fragment whose view
        // is null is passed over.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return f.getView();
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new account, logged in on this device as the app's password login does. */
    private static void logIn() throws Exception {
        // A bare Activity is enough as the Context for the service calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // nanoTime makes the address new on each call, since the server keeps its accounts for the
        // whole class.
        String email = "sharer" + System.nanoTime() + "@mail.example";
        Map<String, Object> map = (Map<String, Object>) ServiceCaller.getInstance()
                .email_registration(activity, email, "nick", "secret1").get(60, TimeUnit.SECONDS);
        assertTrue(String.valueOf(map), ServiceCaller.getInstance().isSuccess(map));
        // One-element array, because the anonymous observer cannot assign a local variable.
        final Object[] got = new Object[1];
        Observer observer = new Observer() {
            public void update(Object message) {
                Intent intent = (Intent) message;
                // Only a service result whose method name is login_with_license is kept, so other
                // results broadcast meanwhile are ignored.
                if (intent.getAction().equals("ACTION_WEB_SERVICE_RESULT")
                        && "login_with_license".equals(ServiceCaller.getInstance().getMethodName(ServiceCaller.getResult(intent))))
                    got[0] = ServiceCaller.getResult(intent);
            }
        };
        BroadcastReceiveHandler.getInstance().register(observer);
        new PasswordLoginControl(activity).sendtoLogin(email, "secret1");
        // Polls up to 3000 times, 20 ms apart, idling the main looper each time so the result
        // broadcast is delivered.
        for (int i = 0; i < 3000 && got[0] == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Unregistered before the assertion, so a missing result leaves no observer in the shared
        // handler.
        BroadcastReceiveHandler.getInstance().unregister(observer);
        map = (Map<String, Object>) got[0];
        assertNotNull("no login result", map);
        // Stores the login on the device using the account id named by the reply's
        // login_account_id.
        LoginUtils.LoginAfter(map, activity, map.get("login_account_id").toString(), "secret1");
    }
}
