/*
 * Pairs an AES key with its IV and packs both into one byte array and back. The layout is a 2-byte
 * little-endian key length, the encoded key, a 2-byte little-endian IV length, then the IV. For
 * example, a 16-byte key and a 16-byte IV give 2+16+2+16 = 36 bytes, starting 0x10 0x00.
 */
package com.bralaro;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AesKeyData {
	private SecretKey aesKey = null;
	private byte[] iv = null;

	public AesKeyData() {

	}

	public AesKeyData(SecretKey secretKey, byte[] iv) {

		this.aesKey = secretKey;
		this.iv = iv;
	}

	public SecretKey getAesKey() {
		return aesKey;
	}

	public void setAesKey(SecretKey aesKey) {
		this.aesKey = aesKey;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getKeyIvBytes() {
		byte[] bytes = null;
		// Returns null unless both key and IV are set.
		if (iv != null && aesKey != null) {
			byte[] keyBytes = aesKey.getEncoded();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				outputStream.write(ByteBuffer.allocate(2)
						.order(ByteOrder.LITTLE_ENDIAN)
						.putShort((short) keyBytes.length).array());
				outputStream.write(keyBytes);
				outputStream.write(ByteBuffer.allocate(2)
						.order(ByteOrder.LITTLE_ENDIAN)
						.putShort((short) iv.length).array());
				outputStream.write(iv);
			} catch (Exception ex) {
				ex.printStackTrace();
				return bytes;
			}
			bytes = outputStream.toByteArray();
		}
		return bytes;
	}

	public void setKeyIvBytes(byte[] bytes) {
		// Clears both fields first, so any parse failure leaves key and IV null, not half-set.
		aesKey = null;
		iv = null;
		if (bytes != null) {
			try {
				ByteBuffer bb = ByteBuffer.wrap(bytes).order(
						ByteOrder.LITTLE_ENDIAN);
				// Lengths are read as signed shorts; input that is too short, or a negative
				// length, throws inside the try.
				short len = bb.getShort();
				byte[] keyBytes = new byte[len];
				bb.get(keyBytes);
				len = bb.getShort();
				byte[] iv = new byte[len];
				bb.get(iv);

				// The bytes are always labeled as an AES key, whatever their length.
				aesKey = new SecretKeySpec(keyBytes, "AES");
				this.iv = iv;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
