package com.elrevia.software.algorithm.Cipher;

import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM, each call one whole message: a new random 12-byte IV, then the ciphertext and its
 * 16-byte tag, so that equal messages or blocks do not give equal bytes. Storages also hand in an
 * RSA key as the key; any key that is not AES is turned into one, the first 16 bytes of the
 * SHA-256 of its encoding, so that the same key always gives the same AES key.
 */
public class AESCipher implements ICipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    @Override
    public byte[] encrypt(Key key, byte[] inputData) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, toAesKey(key), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(inputData);
        byte[] outputData = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, outputData, iv.length, sealed.length);
        return outputData;
    }

    @Override
    public byte[] decrypt(Key key, byte[] inputData) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, toAesKey(key), new GCMParameterSpec(128, inputData, 0, 12));
        return cipher.doFinal(inputData, 12, inputData.length - 12);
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
