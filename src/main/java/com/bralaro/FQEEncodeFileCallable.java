/*
 * Encrypts a source file with AES into a zip package that holds an "Encrypted.bin" entry with the
 * ciphertext, followed by a "Manifest.json" entry with the given manifest text in UTF-8.
 * Ciphertext chunks are also passed to the listener when it is an FQEReadListener, and progress
 * goes through update. When the thread is interrupted, encryption stops, the manifest entry is
 * still written, the output file is deleted, and onCancelled is called. Failures go to onError and
 * are also returned as Variable results.
 */
package com.bralaro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import com.bralaro.FQEListener.FqeError;

class FQEEncodeFileCallable implements Callable<Variable> {
	/**
	 * Kept as a field so that closeZip can close it from both the normal path and the finally
	 * block; after a successful close it is set to null, so a second call does nothing.
	 */
	private ZipOutputStream out = null;
	private String outputFile;
	private File fin;
	private AesKeyData oneTimeAesKey;
	private String manifestString;
	private FQEListener listener;
	
	public FQEEncodeFileCallable(String outputFile, File fin, AesKeyData oneTimeAesKey, String manifestString, FQEListener listener) {
		this.outputFile = outputFile;
		this.fin = fin;
        this.oneTimeAesKey = oneTimeAesKey;
		this.manifestString = manifestString;
		this.listener = listener;
	}
	
	@Override
	public Variable call() {
		boolean isCancelled = false;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile, false)));
			BufferedInputStream bisData = null, bisManifest = null;
			int count;
		    byte buffer[] = new byte[4096];

		    // Progress compares plaintext bytes read with the source length.
		    long fileSize = fin.length();
		    long processedBytes = 0;
			try {
				bisData = new BufferedInputStream(new FileInputStream(fin), 4096);
				ZipEntry ze = new ZipEntry("Encrypted.bin");
				out.putNextEntry(ze);

				Cipher encrypter = FQEUtil.getAesCipher(oneTimeAesKey, Cipher.ENCRYPT_MODE);
				// As in decryption, update fires on every (interval+1)th chunk that produces
				// output.
				int interval = FQEUtil.getUpdateInterval(fileSize);
				int interval_count = 0;
				while ((count = bisData.read(buffer, 0, 4096)) != -1) {
					if (Thread.currentThread().isInterrupted()) {
						isCancelled = true;
						break;
					}
					byte[] encodedData =  encrypter.update(buffer, 0, count);
					if (encodedData != null) {
						out.write(encodedData);

						if (listener != null) {
							if (listener instanceof FQEReadListener) {
								((FQEReadListener) listener).read(encodedData);
							}
							processedBytes += count;
							if (interval == interval_count) {
								listener.update(processedBytes, fileSize);
								interval_count = 0;
							} else {
								interval_count++;
							}
						}
					}
				}
				// doFinal appends the final padded block, and its cipher exceptions are rethrown
				// as IOException, so callers see them as IO errors.
				if (isCancelled == false) {
					try {
						byte[] finalEncodedData = encrypter.doFinal();
						out.write(finalEncodedData);
						if (listener instanceof FQEReadListener) {
							((FQEReadListener) listener).read(finalEncodedData);
						}
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
						throw new IOException("Unable to encrypt final bytes of the source file due to cipher error.");
					} catch (BadPaddingException e) {
						e.printStackTrace();
						throw new IOException("Unable to encrypt final bytes of the source file due to cipher error.");
					}
				}
				// The entry is closed even after cancellation, so the manifest entry is still
				// written after it.
				out.closeEntry();
			} finally {
			    if (bisData != null) {
			    	bisData.close();
			    }
			}

			try {
				// The manifest is encoded as UTF-8 and copied in 4096-byte chunks.
				bisManifest = new BufferedInputStream(new ByteArrayInputStream(manifestString.getBytes("UTF-8")), 4096);
				ZipEntry ze = new ZipEntry("Manifest.json");
				out.putNextEntry(ze);
				while ((count = bisManifest.read(buffer, 0, 4096)) != -1) {
					out.write(buffer, 0, count);
				}
				out.closeEntry();
			} finally {
			    if (bisManifest != null) {
			    	bisManifest.close();
			    }
				
				// Deleting inside finally removes the partial package on cancellation even if
				// writing the manifest threw.
				if (isCancelled) {
					File delOutFile = new File(outputFile);
					delOutFile.delete();
				}
			}
			closeZip();
			if (listener != null) {
				if (isCancelled)
					listener.onCancelled();
				else
					listener.onCompleted(outputFile);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError(FqeError.INVALID_KEY, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.INVALID_KEY, "" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError(FqeError.NO_SUCH_ALGORITHM, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.NO_SUCH_ALGORITHM, "" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError(FqeError.IO, "" + e.getMessage());
			return  FQEUtil.getVariable(FqeError.IO, "" + e.getMessage());
		} finally {
			closeZip();
		}
		
		return FQEUtil.getVariable(FqeError.NO_ERROR);
	}
	
	/**
	 * Close errors are reported to the listener but do not change the result of call.
	 */
	void closeZip() {
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				if (listener != null)
					listener.onError(FqeError.IO, "" + e.getMessage());
			}
		}
	}
}
