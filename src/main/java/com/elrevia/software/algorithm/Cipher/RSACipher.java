/*
 * Runs RSA with PKCS#1 v1.5 padding over data of any length by splitting it into key-sized chunks,
 * and converts RSA key pairs to and from three stored forms. encrypt and decrypt each push every
 * chunk through one Cipher and join the outputs, so decrypt expects exactly what encrypt produced
 * with the matching key. Key pairs always travel as an X.509 public encoding plus a PKCS#8 private
 * encoding. serialize writes them AES-encrypted and length-prefixed through an ObjectOutputStream,
 * toByteArray and toKeyPair(byte[]) use raw length-prefixed bytes, and toString and
 * toKeyPair(String...) use a pair of Base64 strings.
 */
package com.elrevia.software.algorithm.Cipher;

import android.util.Base64;
import android.util.Log;

import com.elrevia.software.utils.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACipher implements ICipher {
    /**
     * Each doFinal encrypts one chunk and resets the cipher to its initialised state, so the same
     * instance is reused for every chunk.
     */
    @Override
    public byte[] encrypt(Key key, byte[] inputData) throws Exception {
        int inputLen = inputData.length;
        int offset = 0;

        // 117 is the 128-byte modulus of a 1024-bit key minus the 11 bytes that PKCS#1 v1.5
        // padding needs.
        int MAX_ENCRYPT_BLOCK = 117;
        byte[] cache;
        byte[] block = new byte[MAX_ENCRYPT_BLOCK];

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        int i = 0;

        offset = i * MAX_ENCRYPT_BLOCK;
        // Full chunks: 300 input bytes give 300 / 117 = 2 passes over bytes 0 to 233, and each
        // pass yields 128 bytes of ciphertext with a 1024-bit key.
        while( i < inputLen / MAX_ENCRYPT_BLOCK) {
            System.arraycopy(inputData, offset, block, 0, block.length);
            cache = cipher.doFinal(block);
            out.write(cache, 0, cache.length);

            i++;
            offset = i * MAX_ENCRYPT_BLOCK;
        }

        // The tail, 66 bytes in that example, becomes a third chunk, for 384 output bytes in all.
        // Empty input skips both steps and returns an empty array.
        int leftPart = inputLen - offset;
        if(leftPart > 0) {
            block = new byte[leftPart];
            System.arraycopy(inputData, offset, block, 0, leftPart);
            cache = cipher.doFinal(block);
            out.write(cache, 0, cache.length);
        }

        out.flush();

        return out.toByteArray();
    }

    @Override
    public byte[] decrypt(Key key, byte[] inputData) throws Exception {
        // With a 1024-bit key each ciphertext chunk is 128 bytes, the size encrypt emits per
        // chunk.
        int MAX_DECRYPT_BLOCK = 128;

        int inputLen = inputData.length;
        int i = 0;
        int offset = 0;
        byte[] cache;
        byte[] block = new byte[MAX_DECRYPT_BLOCK];

        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // An input of 384 bytes is split into three 128-byte chunks, and their plaintexts of 117,
        // 117 and 66 bytes are joined back in order.
        while (i < inputLen / MAX_DECRYPT_BLOCK) {
            System.arraycopy(inputData, offset, block, 0, block.length);    //get the block encrypted length of text
            cache = cipher.doFinal(block);
            out.write(cache, 0, cache.length);

            i++;
            offset = i * MAX_DECRYPT_BLOCK;
        }

        // Any bytes past the last full 128 go to the cipher as one final chunk.
        int leftPartLength = inputData.length - offset;
        if(0 < leftPartLength) {
            block = new byte[leftPartLength];
            System.arraycopy(inputData, offset, block, 0, block.length);

            cache = cipher.doFinal(block);
            out.write(cache, 0, cache.length);
        }

        out.flush();
        return out.toByteArray();
    }

    /**
     * Returns a new 1024-bit KeyPair as a plain Object, so callers must cast it. The chunk sizes
     * in encrypt and decrypt assume this key length.
     */
    @Override
    public Object generateKey(byte[] seed) throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(1024, new SecureRandom());
        return keyPairGen.generateKeyPair();
    }
    /**
     * Writes, through an ObjectOutputStream, an int length and the AES-encrypted X.509 public key,
     * then an int length and the AES-encrypted PKCS#8 private key. Reading it back needs an
     * ObjectInputStream and the same AES key.
     */
    public byte[] serialize(Key AESKey,KeyPair keyPair) throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(outputStream);

        // 取出公钥和私钥
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                publicKey.getEncoded());
        byte[] cipherx509EncodedKeySpecByteArray = new AESCipher().encrypt(AESKey,x509EncodedKeySpec.getEncoded());
        out.writeInt(cipherx509EncodedKeySpecByteArray.length);
        out.write(cipherx509EncodedKeySpecByteArray);

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                privateKey.getEncoded());
        byte[] cipherpkcs8EncodedKeySpecByteArray = new AESCipher().encrypt(AESKey,pkcs8EncodedKeySpec.getEncoded());
        out.writeInt(cipherpkcs8EncodedKeySpecByteArray.length);
        out.write(cipherpkcs8EncodedKeySpecByteArray);

        // Closing the object stream pushes its buffered block data into the byte array before the
        // array is copied out.
        out.flush();
        out.close();
        outputStream.flush();

        return outputStream.toByteArray();
    }
    /**
     * Writes the same record as the other serialize, but appends it to the caller's stream. The
     * stream is flushed and left open so more data can follow.
     */
    public void serialize(Key AESKey,KeyPair keyPair, ObjectOutputStream out) throws Exception {

        // 取出公钥和私钥
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                publicKey.getEncoded());
        byte[] cipherx509EncodedKeySpecByteArray = new AESCipher().encrypt(AESKey,x509EncodedKeySpec.getEncoded());
        out.writeInt(cipherx509EncodedKeySpecByteArray.length);
        out.write(cipherx509EncodedKeySpecByteArray);

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                privateKey.getEncoded());
        byte[] cipherpkcs8EncodedKeySpecByteArray = new AESCipher().encrypt(AESKey,pkcs8EncodedKeySpec.getEncoded());
        out.writeInt(cipherpkcs8EncodedKeySpecByteArray.length);
        out.write(cipherpkcs8EncodedKeySpecByteArray);

        out.flush();
    }

    /**
     * Unencrypted layout: a length prefix from Converter.intToByteArray, the X.509 public bytes,
     * another prefix, then the PKCS#8 private bytes. toKeyPair(byte[]) reads each prefix as 4
     * bytes, so the two must agree.
     */
    public static byte[] toByteArray(KeyPair keyPair) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 取出公钥和私钥
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                publicKey.getEncoded());
        byte[] x509EncodedKeySpecByteArray =  x509EncodedKeySpec.getEncoded();
        out.write(Converter.intToByteArray(x509EncodedKeySpecByteArray.length));
        out.write(x509EncodedKeySpecByteArray);

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                privateKey.getEncoded());
        byte[] pkcs8EncodedKeySpecByteArray = pkcs8EncodedKeySpec.getEncoded();
        out.write(Converter.intToByteArray(pkcs8EncodedKeySpecByteArray.length));
        out.write(pkcs8EncodedKeySpecByteArray);

        out.close();

        return out.toByteArray();
    }

    /**
     * Reverses toByteArray. Each length is checked against the bytes still unread, so a prefix of
     * 500 with only 300 bytes left throws IllegalArgumentException before any allocation.
     * Malformed key encodings throw from KeyFactory.
     */
    public static KeyPair toKeyPair(byte[] keyPair_byte_array) throws Exception {
        //BEGIN读取公私钥
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keyPair_byte_array);
        byte[] intbuffer = new byte[4];

        inputStream.read(intbuffer,0,4);
        int publicKeyBufferLength = Converter.byteArrayToInt(intbuffer);
        if (publicKeyBufferLength < 0 || publicKeyBufferLength > inputStream.available()) {
            throw new IllegalArgumentException("invalid public key length: " + publicKeyBufferLength);
        }
        byte[] publicKeyBuffer = new byte[publicKeyBufferLength];
        inputStream.read(publicKeyBuffer,0, publicKeyBuffer.length);

        inputStream.read(intbuffer,0,4);
        int privateKeyBufferLength = Converter.byteArrayToInt(intbuffer);
        if (privateKeyBufferLength < 0 || privateKeyBufferLength > inputStream.available()) {
            throw new IllegalArgumentException("invalid private key length: " + privateKeyBufferLength);
        }
        byte[] privateKeyBuffer = new byte[privateKeyBufferLength];
        inputStream.read(privateKeyBuffer,0, privateKeyBuffer.length);

        inputStream.close();


        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return new KeyPair(
                keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBuffer)),
                keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBuffer)));
    }


    /**
     * Decodes a Base64 X.509 public key and a Base64 PKCS#8 private key. A null argument returns
     * null, and any decode or key failure is logged and also yields null.
     */
    public static KeyPair toKeyPair(String publicKeyString, String privateKeyString) {
        if(publicKeyString == null || privateKeyString == null)
        {
            return null;
        }
        KeyPair keyPair = null;
        try {

            KeyFactory factory = KeyFactory.getInstance("RSA");
            byte[] publicKeyBufferBase64 = Base64.decode(publicKeyString, Base64.DEFAULT);

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBufferBase64);
            PublicKey publicKey = factory.generatePublic(publicKeySpec);

            byte[] privateKeyBufferBase64 = null;
            privateKeyBufferBase64 = Base64.decode(privateKeyString, Base64.DEFAULT);

            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBufferBase64);
            PrivateKey privateKey = factory.generatePrivate(privateKeySpec);

            keyPair = new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            Log.i("debuglog", e.getMessage(), e);
        }
        return keyPair;
    }

    /**
     * Takes keys[0] as the public key and keys[1] as the private key, the order toString returns.
     * A null array or one with fewer than two elements gives null, and extra elements are ignored.
     */
    public static KeyPair toKeyPair(String[] keys) {
        if(keys == null || keys.length<2)
        {
            return null;
        }
        KeyPair keyPair = null;
        try {
            String publicKeyString = keys[0];
            String privateKeyString = keys[1];
            KeyFactory factory = KeyFactory.getInstance("RSA");
            byte[] publicKeyBufferBase64 = Base64.decode(publicKeyString, Base64.DEFAULT);

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBufferBase64);
            PublicKey publicKey = factory.generatePublic(publicKeySpec);

            byte[] privateKeyBufferBase64 = null;
            privateKeyBufferBase64 = Base64.decode(privateKeyString, Base64.DEFAULT);

            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBufferBase64);
            PrivateKey privateKey = factory.generatePrivate(privateKeySpec);

            keyPair = new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            Log.i("debuglog", e.getMessage(), e);
        }
        return keyPair;
    }

    /**
     * Base64.DEFAULT output contains line breaks, which the Base64.DEFAULT decoding in toKeyPair
     * accepts, so this array round-trips through toKeyPair(String[]).
     */
    public static String[] toString(KeyPair keyPair) {
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                keyPair.getPublic().getEncoded());
        String publicKey = Base64.encodeToString(x509EncodedKeySpec.getEncoded(), Base64.DEFAULT);

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                keyPair.getPrivate().getEncoded());

        String privateKey = Base64.encodeToString(pkcs8EncodedKeySpec.getEncoded(), Base64.DEFAULT);

        return new String[]{publicKey,privateKey};
    }
}
