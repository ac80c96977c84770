package com.elrevia.software.algorithm.Cipher;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with PKCS#5 padding, each call one whole message. Storages also hand in an RSA key as the
 * key; any key that is not AES is turned into one, the first 16 bytes of the SHA-256 of its
 * encoding, so that the same key always gives the same AES key.
 */
public class AESCipher implements ICipher {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    @Override
    public byte[] encrypt(Key key, byte[] inputData) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, toAesKey(key));
        return cipher.doFinal(inputData);
    }

    @Override
    public byte[] decrypt(Key key, byte[] inputData) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, toAesKey(key));
        return cipher.doFinal(inputData);
    }

    /**
     * A new random 128-bit AES SecretKey. As in RSACipher, the seed is not used.
     */
    @Override
    public Object generateKey(byte[] seed) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        return keyGenerator.generateKey();
    }

    private static Key toAesKey(Key key) throws Exception {
        if ("AES".equalsIgnoreCase(key.getAlgorithm())) {
            return key;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
