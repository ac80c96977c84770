/*
 * Declares encryption and decryption of byte arrays under a given Key, plus key generation that
 * returns an untyped Object.
 */
package com.elrevia.software.algorithm.Cipher;

import java.security.Key;

public interface ICipher {
	public byte[] encrypt(Key key, byte[] inputData) throws Exception;

	public byte[] decrypt(Key key, byte[] inputData) throws Exception;

    public Object generateKey(byte[] seed) throws Exception;
}
