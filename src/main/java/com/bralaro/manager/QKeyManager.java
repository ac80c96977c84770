package com.bralaro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.util.Base64;

import com.bralaro.qplatform.QConfig;
import com.elrevia.software.algorithm.Cipher.AESCipher;
import com.elrevia.software.algorithm.Cipher.RSACipher;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import utils.ReusableUtil;

/**
 * Holds the account's RSA key pair (1024 bits, the size RSACipher's blocks assume) in the
 * "Settings" preferences: the public key as Base64 X.509 under QConfig.publicKey, the PKCS#8
 * private key AES-encrypted (AESCipher) with a key made from the device id under
 * QConfig.encryptFromDeviceIdPrivateKey. The key strings are RSACipher.toString's. A pair is made
 * when none is held; binding_device uploads it, and the login reply's "public_key" and
 * "private_key" bring it back.
 */
public class QKeyManager {
    private static final String TAG = QKeyManager.class.getSimpleName();
    private static QKeyManager me = null;
    private Context context;
    private SharedPreferences settings;
    private KeyPair keyPair = null;

    public static synchronized QKeyManager getInstance(Context context) {
        if (me == null) {
            me = new QKeyManager(context.getApplicationContext());
        }
        return me;
    }

    private QKeyManager(Context context) {
        this.context = context;
        settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    public PublicKey getPublicKey() {
        return getKeyPair().getPublic();
    }

    public PrivateKey getPrivateKey() {
        return getKeyPair().getPrivate();
    }

    public String getPublicKeyString() {
        return RSACipher.toString(getKeyPair())[0];
    }

    public String getPrivateKeyString() {
        return RSACipher.toString(getKeyPair())[1];
    }

    /**
     * Takes the pair from a login reply. A reply without both keys, or with keys that do not
     * parse, leaves the held pair as it is.
     */
    public synchronized void saveKeyFromWebservice(Map<String, Object> map) {
        Object publicKey = map.get("public_key");
        Object privateKey = map.get("private_key");
        if (publicKey == null || privateKey == null) {
            return;
        }
        KeyPair pair = RSACipher.toKeyPair(stripPem(publicKey.toString()), stripPem(privateKey.toString()));
        if (pair != null) {
            save(pair);
        }
    }

    /** Forgets the pair; the next use makes a new one. */
    public synchronized void clean() {
        keyPair = null;
        settings.edit().remove(QConfig.publicKey).remove(QConfig.encryptFromDeviceIdPrivateKey).commit();
    }

    private synchronized KeyPair getKeyPair() {
        if (keyPair == null) {
            String publicKey = settings.getString(QConfig.publicKey, null);
            String privateKey = settings.getString(QConfig.encryptFromDeviceIdPrivateKey, null);
            if (publicKey != null && privateKey != null) {
                try {
                    keyPair = RSACipher.toKeyPair(publicKey, new String(
                            crypt(Cipher.DECRYPT_MODE, Base64.decode(privateKey, Base64.DEFAULT)), "UTF-8"));
                } catch (Exception e) {
                    ReusableUtil.Log(TAG, e);
                }
            }
            if (keyPair == null) {
                try {
                    save((KeyPair) new RSACipher().generateKey(null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return keyPair;
    }

    private void save(KeyPair pair) {
        keyPair = pair;
        try {
            String[] keys = RSACipher.toString(pair);
            settings.edit().putString(QConfig.publicKey, keys[0])
                    .putString(QConfig.encryptFromDeviceIdPrivateKey, Base64.encodeToString(
                            crypt(Cipher.ENCRYPT_MODE, keys[1].getBytes("UTF-8")), Base64.DEFAULT))
                    .commit();
        } catch (Exception e) {
            ReusableUtil.Log(TAG, e);
        }
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        byte[] key = MessageDigest.getInstance("MD5").digest(String.valueOf(deviceId).getBytes("UTF-8"));
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        return mode == Cipher.ENCRYPT_MODE ? new AESCipher().encrypt(aesKey, data) : new AESCipher().decrypt(aesKey, data);
    }

    private static String stripPem(String key) {
        return key.replaceAll("-----[A-Z ]+-----", "").trim();
    }
}
