/*
 * Converts between raw bytes and Base64 text, including a whole file that is read into memory
 * before it is encoded.
 */
package com.bralaro.qcontacts2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Base64 as the web service carries it: written on one line, read with or without line breaks.
 */
public class Base64Utils {

    public static byte[] decode(String base64) throws Exception {
        // DEFAULT decoding skips line breaks, and malformed input makes Android's Base64 throw
        // IllegalArgumentException.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeFile(String path) throws Exception {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read can return fewer than 8192 bytes, so only the first n are copied; -1 marks the
            // end of the file.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return encode(out.toByteArray());
        } finally {
            in.close();
        }
    }
}
