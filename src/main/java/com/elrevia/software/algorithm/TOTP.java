package com.elrevia.software.algorithm;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password (RFC 6238): an HMAC of the time step, cut down to a number of
 * decimal digits.
 */
public class TOTP {

    /**
     * @param key the HMAC key
     * @param time the time step in hexadecimal, up to 16 digits
     * @param returnDigits how many digits the password has, e.g. "6"
     * @param crypto the HMAC algorithm, e.g. "HmacSHA1"
     */
    public static String generateTOTP(byte[] key, String time, String returnDigits, String crypto) {
        int digits = Integer.parseInt(returnDigits);
        byte[] message = ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(time, 16)).array();
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(crypto);
            mac.init(new SecretKeySpec(key, crypto));
            hash = mac.doFinal(message);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // Dynamic truncation: the low nibble of the last byte picks 4 bytes, top bit cleared.
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        long modulus = (long) Math.pow(10, digits);
        StringBuilder result = new StringBuilder(Long.toString(binary % modulus));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
