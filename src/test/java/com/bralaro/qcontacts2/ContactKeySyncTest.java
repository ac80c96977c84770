/*
 * Tests the contact key sync end to end through the sync framework's binder interface. setUp
 * starts AccountServer and registers the in-memory Contacts provider under the contacts authority.
 * It also registers SyncProvider under the account type, which doubles as the sync authority, and
 * sets the SIM country. The main test registers a member by mobile number and an email user
 * through the service callers, gives privacy consent and adds two contacts. It then runs
 * SyncService and expects only the member's row to gain an id and a public key. The other tests
 * show that without consent nothing is written, and that the interval dialog replaces the periodic
 * sync. runSync blocks on a queue that the sync's onFinished fills.
 */
package com.bralaro.qcontacts2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.QConfig;
import com.bralaro.webservcie.ServiceCallerBase;
import com.bralaro.webservcie.ServiceCallerNoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.webservice.AccountServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact key sync: its account, the framework's run through SyncService, and its interval. */
@RunWith(RobolectricTestRunner.class)
public class ContactKeySyncTest {
    private Application app;
    private Contacts contacts;
    /**
     * The same ACCOUNT_TYPE value also serves as the sync authority in every ContentResolver call
     * below.
     */
    private final Account account = new Account(QContactUtil.ACCOUNT_NAME, QContactUtil.ACCOUNT_TYPE);

    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        app = RuntimeEnvironment.getApplication();
        // Because this provider is registered under ContactsContract.AUTHORITY, the app's contact
        // queries and updates land on its one in-memory table.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The manifest's provider for the sync authority.
        Robolectric.setupContentProvider(SyncProvider.class, QContactUtil.ACCOUNT_TYPE);
        // The member's contact number below is the local form of the number it registered with.
        // For example, digits 12345678 register as 886912345678 and appear in the contacts as
        // 0912-345678, and the test expects the two to be matched with the SIM country set here.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tw");
    }

    @Test
    public void syncWritesTheMembersKeysIntoTheContacts() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity must create the sync account, mark it syncable and schedule it.
        assertTrue(java.util.Arrays.asList(AccountManager.get(app).getAccountsByType(QContactUtil.ACCOUNT_TYPE)).contains(account));
        assertEquals(1, ContentResolver.getIsSyncable(account, QContactUtil.ACCOUNT_TYPE));
        // 3 * 3600 = 10800 seconds, so the default periodic sync runs every three hours.
        assertEquals(3 * 3600, ContentResolver.getPeriodicSyncs(account, QContactUtil.ACCOUNT_TYPE).get(0).period);

        // A member registered by mobile, and the logged-in user; the privacy consent is given.
        String digits = String.format("%08d", System.nanoTime() % 100000000);
        String memberId = registerMobile("8869" + digits);
        // The email address reuses the same digits, so it is also fresh each run. login_account_id
        // is that user's id.
        String userId = (String) call(ServiceCallerNoDialog.getInstance().email_registration(app, "u" + digits + "@mail.example", "me", "secret1")).get("login_account_id");
        QAccountManager.getInstance(app).setLoginAccountId(userId);
        // commit() writes synchronously, so the sync thread started below already sees the
        // consent.
        app.getSharedPreferences(QContactUtil.Settings, 0).edit().putBoolean(QConfig.isAllowUpdateContacts, true).commit();
        // substring(0, 2) and substring(2) split the digits as 09 + 2 digits, a dash, then the
        // other 6 digits.
        contacts.add(1, "Member", "09" + digits.substring(0, 2) + "-" + digits.substring(2));
        // This number was never registered, so the sync must leave its data14 and data15 unset.
        contacts.add(2, "Stranger", "0911-000-000");

        QContactUtil.SyncContactList(app);
        // SyncContactList only requests a sync, counted once here. The run itself is driven by
        // runSync, since the test framework does not perform requested syncs.
        assertEquals(1, org.robolectric.shadows.ShadowContentResolver.getStatus(account, QContactUtil.ACCOUNT_TYPE).syncRequests);
        runSync();

        // The run must leave lastExceptionMsg empty. The consent test shows that a failure writes
        // its message to this preference.
        assertEquals("", app.getSharedPreferences(QContactUtil.Settings, 0).getString(QConfig.lastExceptionMsg, null));
        String[] member = contacts.row(1);
        // data14 gets the member's account id, and data15 gets a key text that convertToPublicKey
        // can parse.
        assertEquals(memberId, member[0]);
        assertNotNull(SyncAdapter.convertToPublicKey(member[1]));
        assertArrayEquals(new String[]{null, null}, contacts.row(2));
        // Only the member's contact counts as having a public key.
        assertEquals(1, QContactUtil.getHasPublicKeyContacts(app).size());
    }

    @Test
    public void withoutConsentNothingIsSent() throws Exception {
        // Only the account is created. There is no login and no consent preference, so the sync
        // must stop at the consent check.
        QContactUtil.CreateSyncAccount(app);
        contacts.add(1, "Member", "0912-345-678");
        runSync();
        assertEquals("Please allow privacy policy first.", app.getSharedPreferences(QContactUtil.Settings, 0).getString(QConfig.lastExceptionMsg, null));
        assertArrayEquals(new String[]{null, null}, contacts.row(1));
    }

    @Test
    public void intervalChoiceSetsThePeriodicSync() {
        QContactUtil.CreateSyncAccount(app);
        // Setting up the activity shows the interval dialog at once.
        IntervalSettingsActivity activity = Robolectric.buildActivity(IntervalSettingsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1 is picked. The assertions show it is stored as 1 and that it maps to 12 *
        // 3600 = 43200 seconds.
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.getSharedPreferences(QContactUtil.Settings, 0).getInt(QContactUtil.current, -1));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, QContactUtil.ACCOUNT_TYPE);
        // Exactly one periodic sync remains, so choosing an interval replaces the three-hour
        // schedule rather than adding to it.
        assertEquals(1, syncs.size());
        assertEquals(12 * 3600, syncs.get(0).period);
        assertTrue(activity.isFinishing());
    }

    /** Binds SyncService as the system's sync manager does and waits for the run to finish. */
    private void runSync() throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // onBind with the sync adapter action returns the adapter's binder. asInterface wraps it
        // the way the system's sync manager would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // The capacity is 1 because one startSync reports exactly one finished result.
        final BlockingQueue<SyncResult> finished = new ArrayBlockingQueue<SyncResult>(1);
        // The start call is made to look as if it comes from the system uid, as a call from the
        // framework's sync manager would.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.add(result);
            }
        }, QContactUtil.ACCOUNT_TYPE, account, new Bundle());
        // The wait lasts up to 90 s, since the run makes network calls to AccountServer. A null
        // result means it timed out.
        SyncResult result = finished.poll(90, TimeUnit.SECONDS);
        assertNotNull("sync did not finish", result);
        // The framework's sync thread sets databaseError when it cannot get a provider client for
        // the authority. That is why setUp registers SyncProvider.
        assertTrue("no provider for the sync authority", !result.databaseError);
    }

    private String registerMobile(String mobile) throws Exception {
        ServiceCallerBase caller = ServiceCallerNoDialog.getInstance();
        // Mobile registration takes three calls in order: check_register_info returns the
        // activation code, check_active_code turns it into an apply_id, and activation with a
        // password returns the new account id.
        String code = (String) call(caller.check_register_info(app, mobile)).get("active_code");
        String applyId = (String) call(caller.check_active_code(app, mobile, code)).get("apply_id");
        return (String) call(caller.activation(app, applyId, mobile, "secret1", "", "")).get("login_account_id");
    }

    private static Map<String, Object> call(AsyncTask task) throws Exception {
        // The wait blocks for up to 60 s on the task's result, which is a map of the service
        // reply.
        Map<String, Object> map = (Map<String, Object>) task.get(60, TimeUnit.SECONDS);
        // The main looper is idled so that the task's posted completion work runs before the next
        // call.
        ShadowLooper.idleMainLooper();
        // Status "0" is required. The whole reply map is the failure message, so a rejected call
        // shows what the server said.
        assertEquals(String.valueOf(map), "0", map.get("status_code"));
        return map;
    }

    /** Stand-in for the system contacts provider: one row per phone number, with the data columns the sync writes. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider starts empty.
            db = SQLiteDatabase.create(null);
            // Only the columns the sync reads or writes exist, so any projection or selection
            // naming another column fails.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data14 TEXT, data15 TEXT)");
            return true;
        }

        /**
         * Rows are inserted without any uniqueness check, so each contact id here is given exactly
         * one phone row.
         */
        void add(int contactId, String name, String number) {
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            values.put("display_name", name);
            values.put("data1", number);
            db.insert("data", null, values);
        }

        /** data14 and data15 of the contact's phone row. */
        String[] row(int contactId) {
            Cursor c = db.rawQuery("SELECT data14, data15 FROM data WHERE contact_id=?", new String[]{String.valueOf(contactId)});
            c.moveToFirst();
            // data15 is trimmed so that trailing whitespace in the stored key text does not
            // matter. The null check keeps an unset key as null instead of failing on trim().
            String[] row = {c.getString(0), c.isNull(1) ? null : c.getString(1).trim()};
            c.close();
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // The contacts list is answered by grouping the data rows per contact, and every
                // contact is reported as having a phone number.
                return db.rawQuery("SELECT contact_id AS _id, display_name, 1 AS has_phone_number FROM data GROUP BY contact_id", null);
            }
            // Every other URI ignores the URI itself and runs the caller's projection, selection
            // and order against the single data table.
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates also ignore the URI, so the sync's writes to data14 and data15 land in this
            // table.
            return db.update("data", values, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
