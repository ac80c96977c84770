/*
 * Tests the cipher helpers: storing an RSA key pair with each half encrypted under a storage key,
 * RSA block encryption, the plain key-pair byte form, and TOTP codes. One RSA pair is generated
 * when the class loads, and all tests share it. readHalves parses the stored bytes as two
 * length-prefixed fields and decrypts each one with AESCipher.
 */
package com.bralaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elrevia.software.algorithm.Cipher.AESCipher;
import com.elrevia.software.algorithm.Cipher.RSACipher;
import com.elrevia.software.algorithm.TOTP;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The dongle's key handling: RSA pairs stored with AES-encrypted halves, RSA in blocks, TOTP.
 */
public class CipherTest {

    /**
     * Generated once for the whole class. If generation fails, the IllegalStateException thrown
     * from the static initialiser fails the class before any test runs.
     */
    private static final KeyPair PAIR = newPair();

    private static KeyPair newPair() {
        try {
            // The null argument is passed as it stands. The result is cast, so a return value that
            // is not a KeyPair also ends up as the wrapped exception.
            return (KeyPair) new RSACipher().generateKey(null);
        } catch (Exception e) {
            // Checked exceptions cannot leave a static field initialiser, so they are wrapped.
            throw new IllegalStateException(e);
        }
    }

    /** Reads back RSACipher.serialize the way BaseDevice.getKeyPairFromFingerData does. */
    private static byte[][] readHalves(Key storageKey, byte[] stored) throws Exception {
        // The stored layout is an int length, the public part, an int length, then the private
        // part. Both must be read in this order, and readFully fails if the stream is shorter than
        // the stated length.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored));
        byte[] publicPart = new byte[in.readInt()];
        in.readFully(publicPart);
        byte[] privatePart = new byte[in.readInt()];
        in.readFully(privatePart);
        // Both halves go to AESCipher.decrypt with the storage key, whatever its algorithm. The
        // test below passes both an AES key and an RSA private key.
        return new byte[][]{new AESCipher().decrypt(storageKey, publicPart), new AESCipher().decrypt(storageKey, privatePart)};
    }

    @Test
    public void keyPairStoredUnderAesOrRsaStorageKeyReadsBack() throws Exception {
        // FileDescriptionTable's file key is an AES key; the Q360 storage hands in its RSA private key.
        Key[] storageKeys = {(Key) new AESCipher().generateKey(null), newPair().getPrivate()};
        // Each storage key must give back the exact encoded public and private keys: halves[0] is
        // public and halves[1] is private.
        for (Key storageKey : storageKeys) {
            byte[][] halves = readHalves(storageKey, new RSACipher().serialize(storageKey, PAIR));
            assertArrayEquals(PAIR.getPublic().getEncoded(), halves[0]);
            assertArrayEquals(PAIR.getPrivate().getEncoded(), halves[1]);
            // The same pair stored again gives other bytes.
            assertFalse(Arrays.equals(new RSACipher().serialize(storageKey, PAIR), new RSACipher().serialize(storageKey, PAIR)));
        }
    }

    @Test
    public void rsaBlocksAndPlainKeyPairBytesRoundTrip() throws Exception {
        // Seed 7 makes the 300 bytes the same on every run.
        byte[] plain = new byte[300];
        new Random(7).nextBytes(plain);
        byte[] sealed = new RSACipher().encrypt(PAIR.getPublic(), plain);
        // Three 128-byte output blocks for 300 plain bytes means each block carries at least 100
        // and fewer than 150 plain bytes.
        assertEquals(3 * 128, sealed.length);
        assertArrayEquals(plain, new RSACipher().decrypt(PAIR.getPrivate(), sealed));

        // No storage key is used here, and only the private half is compared after the round trip.
        KeyPair back = RSACipher.toKeyPair(RSACipher.toByteArray(PAIR));
        assertArrayEquals(PAIR.getPrivate().getEncoded(), back.getPrivate().getEncoded());
    }

    @Test
    public void totpMatchesRfc6238Sha1Vectors() {
        byte[] key = "12345678901234567890".getBytes();
        // The counter is given as 16 hex digits, and the digit count and MAC algorithm are given
        // as strings. The six-digit code below is the last six digits of this eight-digit one.
        assertEquals("94287082", TOTP.generateTOTP(key, "0000000000000001", "8", "HmacSHA1"));
        assertEquals("07081804", TOTP.generateTOTP(key, "00000000023523EC", "8", "HmacSHA1"));
        // BaseDevice asks for six digits.
        assertEquals("287082", TOTP.generateTOTP(key, "0000000000000001", "6", "HmacSHA1"));
    }
}
