/*
 * Checks how QKeyManager keeps the account's RSA key pair and how the login path uses it. The
 * first test hands a built login reply to LoginUtils.LoginAfter. It then expects QKeyManager to
 * give back the reply's public key, and it expects the account's PasswordManager to check
 * passwords through the reply's offline token. The second test uses restarted(), which clears the
 * singleton by reflection. With it the test shows that the pair is reloaded from the Settings
 * preferences, that saving the same pair again rewrites what is stored, and that clean() makes a
 * new pair. offlineKey builds the token the way the account service is described as sending it.
 */
package com.bralaro.manager;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.bralaro.qplatform.QConfig;
import com.elrevia.software.algorithm.Cipher.RSACipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import utils.LoginUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QKeyManagerTest {

    /** The login reply's key pair is the one that opens the offline password token of that reply. */
    @Test
    public void loginReplyKeysOpenTheOfflinePasswordToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // generateKey returns an Object, so it is cast to the KeyPair that RSACipher makes.
        KeyPair accountPair = (KeyPair) new RSACipher().generateKey(null);
        // keys[0] is the public key text and keys[1] is the private key text; the assertion below
        // compares against keys[0].
        String[] keys = RSACipher.toString(accountPair);

        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("status_code", "0");
        reply.put("device_list", new Vector<String>());
        // The public key is wrapped in PEM markers, with no line break before the end marker. The
        // assertion below still expects the bare keys[0] body back, so the markers must not remain
        // in what is stored.
        reply.put("public_key", "-----BEGIN PUBLIC KEY-----\n" + keys[0] + "-----END PUBLIC KEY-----");
        reply.put("private_key", keys[1]);
        // The token is built from the same password that is passed to LoginAfter, so verify() has
        // a matching token to compare against.
        reply.put("offline_key", offlineKey(accountPair, "s3cret!"));

        LoginUtils.LoginAfter(reply, app, "acc-1", "s3cret!");

        assertEquals(keys[0], QKeyManager.getInstance(app).getPublicKeyString());
        PasswordManager passwords = PasswordManager.findPasswordManager(app, "acc-1");
        assertTrue(passwords.verify("s3cret!"));
        // A password that differs in only its last character must fail. This shows that verify()
        // compares the whole token and not just a prefix.
        assertFalse(passwords.verify("s3cret?"));
    }

    /**
     * The pair outlives the process, a reply without keys leaves it, saving it again seals it anew,
     * and clean() (logout) drops it so that a new one is made.
     */
    @Test
    public void pairIsKeptUntilCleaned() throws Exception {
        // Restarting and then cleaning gives a fresh pair, whatever an earlier test left in the
        // preferences.
        QKeyManager keys = restarted();
        keys.clean();
        String publicKey = keys.getPublicKeyString();
        String privateKey = keys.getPrivateKeyString();

        // The captured public and private strings are what every later assertion compares against,
        // including after this keyless reply.
        keys.saveKeyFromWebservice(new HashMap<String, Object>());
        // The same pair saved again is stored under other bytes, and still reads back.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
        // This is the sealed private key exactly as stored, captured before the same pair is saved
        // again.
        String storedPrivateKey = settings.getString(QConfig.encryptFromDeviceIdPrivateKey, null);
        Map<String, Object> samePair = new HashMap<String, Object>();
        samePair.put("public_key", publicKey);
        samePair.put("private_key", privateKey);
        keys.saveKeyFromWebservice(samePair);
        // The stored text changes although the pair is the same. So the sealing does not map a
        // given key to fixed bytes, and tests must not compare stored values directly.
        assertNotEquals(storedPrivateKey, settings.getString(QConfig.encryptFromDeviceIdPrivateKey, null));
        // Dropping the singleton forces the pair to be read back from the preferences rather than
        // from memory.
        keys = restarted();
        assertEquals(publicKey, keys.getPublicKeyString());
        assertEquals(privateKey, keys.getPrivateKeyString());
        byte[] sealed = new RSACipher().encrypt(keys.getPublicKey(), "x".getBytes());
        // The round trip proves that the reloaded public and private keys belong to one pair and
        // not just that their strings match.
        assertEquals("x", new String(new RSACipher().decrypt(keys.getPrivateKey(), sealed)));

        keys.clean();
        // After clean() a new pair is generated, so the public key text must differ from the one
        // captured at the start.
        assertNotEquals(publicKey, keys.getPublicKeyString());
    }

    /** The instance a new process would make. */
    private static QKeyManager restarted() throws Exception {
        // The static field "me" holds the singleton. Setting it to null makes the next getInstance
        // build a new instance, as a new process would.
        Field me = QKeyManager.class.getDeclaredField("me");
        me.setAccessible(true);
        me.set(null, null);
        return QKeyManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** What the account service sends as offline_key: the password's PBKDF2 token under the account's public key. */
    private static String offlineKey(KeyPair pair, String password) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes())) {
            // "%02x" writes each byte as two lowercase hex digits, so the 16-byte MD5 digest
            // becomes a 32-character string.
            md5.append(String.format("%02x", b));
        }
        // The hex string serves as both the PBKDF2 password and its salt, with 1024 iterations and
        // a 128-bit key. The resulting token is therefore 16 bytes.
        byte[] token = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec(md5.toString().toCharArray(), md5.toString().getBytes(), 1024, 128)).getEncoded();
        // With PKCS#1 padding, the 16-byte token fits easily inside one RSA block of the generated
        // key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the reader
        // of offline_key has to accept wrapped text.
        return Base64.encodeToString(rsa.doFinal(token), Base64.DEFAULT);
    }
}
