/*
 * Robolectric tests of the encrypted file package. makePackage builds an AES key and IV, seals
 * them with RSA for a throwaway "bob" key and for the logged-in "alice" key, records limits
 * through FQECrypto.updateManifest, and encrypts the file with FQEEncodeFileCallable. read
 * decrypts a package through FQECrypto.decryptFqeFile and collects the chunks. view runs
 * Assistant.viewEncryptFqeFile on a separate thread, while the test thread idles the main looper
 * and builds the viewer activity the call starts. close then checks that the viewer's copy of the
 * file is deleted and that the call is answered.
 */
package com.bralaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Base64;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.FQEListener.FqeError;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QKeyManager;
import com.bralaro.qplatform.R;
import com.bralaro.viewer.FQEFileViewerActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.webservice.AccountServer;

/**
 * An FQE package made by FQEEncodeFileCallable is read back by the logged-in receiver through the
 * client SDK and QService, within its read count and date window, and shown in the app's viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class FQETest {
    /**
     * JUnit deletes this folder and every package and plain file in it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Filled in setUp with seed 3, so the bytes read back can be compared exactly.
     */
    private final byte[] content = new byte[10000];
    private File plain;
    /**
     * viewEncryptFqeFile blocks until the viewer is closed, so it runs here while the test thread
     * keeps the main looper running.
     */
    private final ExecutorService callingApp = Executors.newSingleThreadExecutor();
    private ActivityController<FQEFileViewerActivity> viewer;
    /**
     * The answer of the most recent view call; close waits on it.
     */
    private Future<ErrorCode> viewed;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AccountServer.start();
        QService service = Robolectric.buildService(QService.class).create().get();
        // Binding to this component returns the service's own binder, so ServiceClient reaches
        // QService in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(ServiceClient.appName, QService.class.getName()), service.onBind(new Intent()));
        QAccountManager account = QAccountManager.getInstance(app);
        // The account is marked as logged in without a server login. makePackage seals the key for
        // QKeyManager's public key, so only this account can open it.
        account.setAccountType(QAccountManager.AccountType.BralaRoUser);
        account.setLoginAccountId("alice");
        // Setup is given an empty string and must still succeed.
        assertEquals(ErrorCode.NoError, BiometricsDeviceManager.getInstance(app).setup(""));

        new Random(3).nextBytes(content);
        plain = folder.newFile("note.bin");
        FileOutputStream out = new FileOutputStream(plain);
        out.write(content);
        out.close();
    }

    @After
    public void tearDown() {
        BiometricsDeviceManager.getInstance(app).shutdown();
        // shutdownNow interrupts a view call that is still waiting when a test fails before close.
        callingApp.shutdownNow();
    }

    @Test
    public void packageReadsBackByteForByteUntilItsCountIsUsed() throws Exception {
        // The three Timestamp values, traced through the tests below, are earliest time, latest
        // time and read count; null means no limit. Here one read is allowed.
        String fqe = makePackage(new Timestamp(null, null, 1));

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        assertEquals(FqeError.NO_ERROR, Variable.pop(read(fqe, read)));
        assertArrayEquals(content, read.toByteArray());

        // The second read exceeds the count of 1. It is refused with the same TIMESTAMP_ERROR that
        // the date limits give.
        assertEquals(FqeError.TIMESTAMP_ERROR, Variable.pop(read(fqe, new ByteArrayOutputStream())));
    }

    @Test
    public void readIsRefusedOutsideTheDateWindow() throws Exception {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        // A window from a day ago to a day ahead is accepted. A start one day ahead is not yet
        // valid. An end one day ago has expired.
        assertEquals(FqeError.NO_ERROR, Variable.pop(read(makePackage(new Timestamp(now - day, now + day, null)), new ByteArrayOutputStream())));
        assertEquals(FqeError.TIMESTAMP_ERROR, Variable.pop(read(makePackage(new Timestamp(now + day, null, null)), new ByteArrayOutputStream())));
        assertEquals(FqeError.TIMESTAMP_ERROR, Variable.pop(read(makePackage(new Timestamp(null, now - day, null)), new ByteArrayOutputStream())));
    }

    @Test
    public void viewerShowsTheOpenedFileAndDeletesItsCopyOnClose() throws Exception {
        StringBuilder note = new StringBuilder();
        // 500 lines of 20 to 22 characters, 10890 characters in all, so the text is long rather
        // than one short line.
        for (int i = 0; i < 500; i++)
            note.append("Line ").append(i).append(" of the note.\n");
        // view returns the viewer's decor view, and the text view is looked up inside it.
        TextView text = (TextView) view("note.txt", note.toString().getBytes("UTF-8")).findViewById(R.fileViewerText.textView);
        assertEquals(note.toString(), text.getText().toString());
        // the screen turns: the viewer still shows the file
        Configuration turned = new Configuration(viewer.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        viewer.configurationChange(turned);
        text = (TextView) viewer.get().findViewById(R.fileViewerText.textView);
        assertEquals(note.toString(), text.getText().toString());
        close();

        // a sound left before its surface came up
        view("tone.wav", new byte[64]);
        close();
        // a sound whose surface goes (the app in the background) and comes back
        SurfaceView surface = (SurfaceView) view("tone.wav", new byte[64]).findViewById(R.fileViewerAudio.surfaceView1);
        // Robolectric's fake holder for the sound viewer's surface; the test runs its callbacks by
        // hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        Fragment shown = viewer.get().getSupportFragmentManager().getFragments().get(0);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // The player made for the first surface is read from the fragment's private field before
        // the surface goes and comes back.
        MediaPlayer first = ReflectionHelpers.getField(shown, "_mediaPlayer");
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        // Once the surface is destroyed and created again, the first player must have been
        // released (END state), whatever player the new surface gets.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap encoded as PNG.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageView image = (ImageView) view("photo.png", png.toByteArray()).findViewById(R.fileViewerImage.imageView);
        // Polls for up to 500 rounds of 10 ms, about 5 seconds, and idles the main looper each
        // round so a result posted there is applied.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no picture shown", image.getDrawable() != null);
        close();

        // The message file holds only a subject stream and a body stream, and the viewer's text
        // must show them in this layout.
        TextView mail = (TextView) view("lunch.msg", outlookMessage("Lunch", "At noon?")).findViewById(R.fileViewerMsg.textView);
        assertTrue(mail.getText().toString(), mail.getText().toString().contains("Subject: Lunch\n\nAt noon?"));
        close();
    }

    /** Packs the file for "alice" and opens it through the client library; returns the viewer's window. */
    private View view(String name, byte[] data) throws Exception {
        // Clears Assistant's static instance by reflection, so each view call gets an Assistant
        // built fresh by getInstance.
        Field instance = Assistant.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // makePackage reads plain, so the package carries this file name and content.
        plain = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(plain);
        out.write(data);
        out.close();
        // No limits are set, so one view does not use up the package.
        final String fqe = makePackage(new Timestamp(null, null, null));
        viewed = callingApp.submit(new Callable<ErrorCode>() {
            public ErrorCode call() {
                return Assistant.getInstance(app).viewEncryptFqeFile(fqe);
            }
        });
        // Up to 6000 rounds of 10 ms, about 60 seconds. The test fails early if the call is
        // answered before any viewer is started.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                // The activity is built from the intent the service started; setup runs create,
                // start and resume.
                viewer = Robolectric.buildActivity(FQEFileViewerActivity.class, started).setup();
                return viewer.get().getWindow().getDecorView();
            }
            assertFalse("answered " + (viewed.isDone() ? viewed.get() : null), viewed.isDone());
            Thread.sleep(10);
        }
        throw new AssertionError("no viewer started");
    }

    /** The user leaves the viewer: its copy of the file is gone and the calling app is answered. */
    private void close() throws Exception {
        // The viewer's copy of the file is named by this intent extra; it must exist while the
        // viewer is open.
        File copy = new File(viewer.getIntent().getStringExtra("FILE_VIEWER_PATH"));
        assertTrue(copy.exists());
        viewer.get().onBackPressed();
        // The copy must be gone after destroy, and only then must the blocked view call answer
        // NoError within 60 seconds.
        viewer.pause().stop().destroy();
        assertFalse(copy.exists());
        assertEquals(ErrorCode.NoError, viewed.get(60, TimeUnit.SECONDS));
    }

    /** An Outlook message holding only a subject and a plain-text body. */
    private static byte[] outlookMessage(String subject, String body) throws Exception {
        // Builds a compound document with two streams whose names are used as given, each holding
        // a UTF-16LE string.
        POIFSFileSystem fs = new POIFSFileSystem();
        fs.createDocument(new ByteArrayInputStream(subject.getBytes("UTF-16LE")), "__substg1.0_0037001F");
        fs.createDocument(new ByteArrayInputStream(body.getBytes("UTF-16LE")), "__substg1.0_1000001F");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.writeFilesystem(out);
        fs.close();
        return out.toByteArray();
    }

    /** A package from "bob" to "alice", the account logged in. */
    private String makePackage(Timestamp limits) throws Exception {
        // Key length and IV length come from FQEConfig. The IV is random, so each package differs.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(FQEConfig.AES_KEY_LEN);
        byte[] iv = new byte[FQEConfig.AES_IV_LEN];
        new SecureRandom().nextBytes(iv);
        AesKeyData key = new AesKeyData(generator.generateKey(), iv);

        // A fresh 1024-bit pair is made for "bob" and its private half is discarded, so only
        // alice's entry can be opened on this device.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        JSONObject manifest = new JSONObject()
                .put(FQEConfig.KEY_FILENAME, plain.getName())
                .put(FQEConfig.KEY_FILESIZE, plain.length())
                .put(FQEConfig.KEY_SENDER, sealedFor("bob", rsa.generateKeyPair().getPublic(), key))
                .put(FQEConfig.KEY_RECEIVERS, new JSONArray().put(sealedFor("alice", QKeyManager.getInstance(app).getPublicKey(), key)));
        // updateManifest runs before the manifest is turned into a string for the encoder, so the
        // limits are included in the package.
        new FQECrypto(app).updateManifest(manifest, limits, key);

        File fqe = folder.newFile();
        // The encoder writes into the new temporary file. Its result Variable's first value must
        // be NO_ERROR.
        Variable result = new FQEEncodeFileCallable(fqe.getPath(), plain, key, manifest.toString(), null).call();
        assertEquals(FqeError.NO_ERROR, Variable.pop(result));
        return fqe.getPath();
    }

    private static JSONObject sealedFor(String accountId, PublicKey publicKey, AesKeyData key) throws Exception {
        Cipher cipher = Cipher.getInstance(FQEConfig.VALUE_CRYPTO_VERSION_RSA);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Key and IV are sealed together in one RSA block and then Base64-encoded without line
        // breaks.
        String sealed = Base64.encodeToString(cipher.doFinal(key.getKeyIvBytes()), Base64.NO_WRAP);
        return new JSONObject().put(FQEConfig.KEY_RECEIVERS_ACCOUNTID, accountId)
                .put(FQEConfig.KEY_RECEIVERS_RSA, new JSONObject().put(FQEConfig.KEY_RECEIVERS_RSA_AESKEY, sealed));
    }

    /**
     * decryptFqeFile returns a future; each chunk is appended to the sink in delivery order, and
     * the result is awaited for up to 60 seconds.
     */
    private Variable read(String path, final ByteArrayOutputStream sink) throws Exception {
        return new FQECrypto(app).decryptFqeFile(path, new FQEReadListener() {
            @Override
            public void read(byte[] data) {
                sink.write(data, 0, data.length);
            }
        }).get(60, TimeUnit.SECONDS);
    }
}
