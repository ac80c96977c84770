package com.elrevia.software.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Implement GZIP compression algorithm.
 */
public class ZIP {
    /**
     * Compressed a byte array to a GZIP byte array
     *
     * @param data The data to be compressed
     * @return The compressed data
     * @throws Exception If any error occurred during compressing
     */
    public static byte[] compress(byte[] data) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(output);
        zos.write(data);
        // Closing writes the GZIP trailer; reading the bytes before close would give a truncated
        // stream.
        zos.close();
        return output.toByteArray();
    }

    /**
     * Decompress a compressed GZIP byte array
     *
     * @param data The compressed data
     * @return The decompressed data
     * @throws Exception If any error occurred during decompressing
     */
    public static byte[] decompress(byte[] data) throws Exception {
        byte[] buffer = new byte[4096];
        // The constructor reads the GZIP header, so input that is not GZIP fails here with an
        // exception.
        GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(
                data));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int read_bytes;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((read_bytes = zis.read(buffer)) > 0)
            os.write(buffer, 0, read_bytes);
        zis.close();
        return os.toByteArray();
    }
}
