/*
 * Converts ints, shorts and floats to fixed-length byte arrays, and ints and floats back, each
 * through a new ByteBuffer.
 */
package com.elrevia.software.utils;

import java.nio.ByteBuffer;

/**
 * Numbers to bytes and back, in big-endian (network) order.
 */
public class Converter {

    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] shortToByteArray(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] floatToByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /**
     * Reads the first four bytes and ignores any beyond them; fewer than four bytes throw
     * BufferUnderflowException.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static float byteArrayToFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getFloat();
    }
}
