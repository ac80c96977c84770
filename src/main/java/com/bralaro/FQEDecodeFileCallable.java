/*
 * Decrypts the "Encrypted.bin" entry of a zip package with a supplied AES key, writing the
 * plaintext either to a file under the output folder or to an FQEReadListener's read callback.
 * Before reading, it enforces the manifest's timestamp rules: a readable count of zero, or a
 * server time outside the start/end window, ends the task with an error result. After an
 * uncancelled decryption with a positive count, it rewrites the package's manifest with the count
 * lowered by one. Results are reported to the listener when one is set and are also returned as a
 * Variable built by FQEUtil.getVariable.
 */
package com.bralaro;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONObject;

import com.bralaro.FQEListener.FqeError;

class FQEDecodeFileCallable implements Callable<Variable> {
	private FQECrypto fqeCrypto;
	private SocialNetwork socialNetwork;
	private String inputFile;
	private File fin;
	private AesKeyData realAesKey;
	private String outputPath;
	private Manifest manifest;
	private FQEListener listener;
	/**
	 * When true, plaintext goes to a file; when false, the listener is cast to FQEReadListener and
	 * receives it, so in that mode the listener must be one.
	 */
	private boolean isOutputFile;
	
	public FQEDecodeFileCallable(FQECrypto fqeCrypto, SocialNetwork socialNetwork, String inputFile, File fin, AesKeyData realAesKey, String outputPath, Manifest manifest, FQEListener listener, boolean isOutputFile) {
		this.fqeCrypto = fqeCrypto;
		this.socialNetwork = socialNetwork;
		this.inputFile = inputFile;
		this.fin = fin;
        this.realAesKey = realAesKey;
        this.outputPath = outputPath;
        this.manifest = manifest;
		this.listener = listener;
		this.isOutputFile = isOutputFile;
	}
	
	@Override
	public Variable call() {
		boolean isCancelled = false;
		ZipInputStream zipIn = null;
		try {
			Timestamp ts = manifest.getTimestamp();
			// Stays null when the manifest has no timestamp, and a null count later means the
			// manifest is not rewritten.
			Integer count = null;
			if (ts != null) {
				Long start = ts.getStart();
				Long end = ts.getEnd();
				count = ts.getCount();
				if (count != null && count == 0) {
					if (listener != null)
						listener.onError(FqeError.TIMESTAMP_ERROR, "Readable count is ZERO.");
					return FQEUtil.getVariable(FqeError.TIMESTAMP_ERROR);
				}
				
				// The server is asked for the time only when at least one bound is set, so
				// packages without a window need no network call.
				boolean needStartEnd = (start != null || end != null);
				if (needStartEnd) {
					long currentDate = socialNetwork.getServerTime();
					// A non-positive server time is treated as a failed lookup.
					if (currentDate <= 0) {
						if (listener != null)
							listener.onError(FQEListener.FqeError.NETWORK_ERROR, FQEConfig.errorCodeMap.get(FQEListener.FqeError.NETWORK_ERROR));
						return FQEUtil.getVariable(FqeError.NETWORK_ERROR);
					}
					// server time is in seconds, manifest timestamps in milliseconds
					currentDate *= 1000;
					
					// Both bounds are inclusive; for example, with start 5000 ms and a server time
					// of 4 s, 4000 < 5000 and the read is refused, while exactly 5 s passes.
					if (start != null && currentDate < start) {
						if (listener != null)
							listener.onError(FqeError.TIMESTAMP_ERROR, "Date is before the specified Date.");
						return FQEUtil.getVariable(FqeError.TIMESTAMP_ERROR, "Date is before the specified Date.");
					}
					
					if (end != null && currentDate > end) {
						if (listener != null)
							listener.onError(FqeError.TIMESTAMP_ERROR, "Date is after the specified Date.");
						return FQEUtil.getVariable(FqeError.TIMESTAMP_ERROR, "Date is after the specified Date.");
					}
				}
			}

			String outputFile = outputPath + File.separator + manifest.getFilename();
			// Reading and writing the same path would truncate the package while it is being read,
			// so the output is given another name.
			if (isOutputFile && fin.getAbsolutePath().equals(outputFile)) {
				outputFile = FQEUtil.prepareOutputFileName(outputFile);
				Log.e("[FQ][DEBUG][SERVICE]", String.format("Output file name conflicts with the input file, renamed it to %s.", outputFile));
			}
			// Rejects a manifest filename whose canonical form, for example one containing "..",
			// resolves outside outputPath.
			if (!isInsideFolder(outputPath, outputFile)) {
				if (listener != null)
					listener.onError(FqeError.ILLEGAL_ARGUMENT, "Output file name is outside the output path.");
				return FQEUtil.getVariable(FqeError.ILLEGAL_ARGUMENT, "Output file name is outside the output path.");
			}
			zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
			while(true) {
				ZipEntry ze = zipIn.getNextEntry();
				if (ze == null)
					break;
				String filename = ze.getName();
				// The name is matched case-insensitively; entries with any other name are skipped
				// without being read.
				if ("Encrypted.bin".equalsIgnoreCase(filename)) {
			        long fileSize = manifest.getFilesize();
					long processedBytes = 0;
					Cipher decrypter = FQEUtil.getAesCipher(realAesKey, Cipher.DECRYPT_MODE);

					FileOutputStream fout = null;
					BufferedOutputStream dest = null;
					try {
						if (isOutputFile) {
							fout = new FileOutputStream(outputFile, false);
							dest = new BufferedOutputStream(fout, 4096);
						}
						byte[] data = new byte[4096];
						int count0;
						// Progress is reported on every (interval+1)th chunk that produces output;
						// with interval 4, update fires on chunks 5, 10, 15 and so on.
						int interval = FQEUtil.getUpdateInterval(fileSize) * 2;
						int interval_count = 0;
						while ((count0 = zipIn.read(data)) != -1) {
							// Interruption is checked before each chunk is decrypted; it sets
							// isCancelled, which also skips doFinal and the count update.
							if (Thread.currentThread().isInterrupted()) {
								isCancelled = true;
								break;
							}
							// update can return null while the cipher holds back an incomplete
							// block, so only non-null output is forwarded.
							byte[] decodedData = decrypter.update(data, 0, count0);
							if (decodedData != null) {
								if (isOutputFile) {
									dest.write(decodedData);
								} else {
									((FQEReadListener) listener).read(decodedData);
								}
								if (listener != null) {
									processedBytes += count0;
									if (interval == interval_count) {
										listener.update(processedBytes, fileSize);
										interval_count = 0;
									} else {
										interval_count++;
									}
								}
							}
						}
						if (isCancelled == false) {
							// doFinal emits the last block and checks the padding, so a wrong key
							// usually surfaces here as BadPaddingException, handled by the outer
							// catch.
							byte[] finalDecodedData = decrypter.doFinal();
							if (isOutputFile) {
								dest.write(finalDecodedData);
							} else {
								((FQEReadListener) listener).read(finalDecodedData);
							}
						}
						// Closing the buffered stream flushes its last bytes before the finally
						// block closes the underlying file stream.
						if (isOutputFile && dest != null)
							dest.close();
					} finally {
						if (isOutputFile && fout != null)
							fout.close();
					}
				}
				zipIn.closeEntry();
			}
			// The zip stream is closed before the manifest step, which reads and repackages the
			// same input file.
			closeZipFile(zipIn);
			
			boolean isPackageManifestSuccess = true;
			// decrement the remaining readable count stored in the package
			if (isCancelled == false && count != null && count > 0) {
				try {
					// Re-reads the manifest from the package itself, sets the count one lower,
					// stores the updated timestamp in the JSON with the AES key and repackages it;
					// a count of 1 becomes 0, so the next attempt is refused at the zero check.
					// This local manifest shadows the field only inside this try, and onCompleted
					// below uses the field's filename.
					JSONObject jsonManifestObj = fqeCrypto.getManifestJsonObj(inputFile);
					Manifest manifest = fqeCrypto.decryptFqeManifest(inputFile, null);
					manifest.getTimestamp().setCount(count - 1);
					fqeCrypto.updateManifest(jsonManifestObj, manifest.getTimestamp(), realAesKey);
					fqeCrypto.packageManifest(inputFile, jsonManifestObj.toString(2));
				} catch (Exception e) {
					// If the count cannot be lowered, the decrypted output file is deleted so it
					// does not remain while the stored count stays unchanged.
					isPackageManifestSuccess = false;
					if (isOutputFile) {
						File delFile = new File(outputFile);
						delFile.delete();
					}
					if (listener != null)
						listener.onError(FqeError.UNKNOWN, "" + e.getMessage());
					return FQEUtil.getVariable(FqeError.UNKNOWN, "" + e.getMessage());
				}
			}

			// A cancelled run leaves a partly written file, which is removed here.
			if (isOutputFile && (isCancelled || isPackageManifestSuccess == false)) {
				File delFile = new File(outputFile);
				delFile.delete();
			}
			closeZipFile(zipIn);
			if (listener != null) {
				if (isCancelled) {
					listener.onCancelled();
				} else {
					listener.onCompleted(manifest.getFilename());
				}
			}
		} catch (IllegalBlockSizeException e) {
			if (listener != null)
				listener.onError(FqeError.ILLEGAL_BLOCKSIZE, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.ILLEGAL_BLOCKSIZE, "" + e.getMessage());
		} catch (BadPaddingException e) {
			if (listener != null)
				listener.onError(FqeError.BAD_PADDING, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.BAD_PADDING, "" + e.getMessage());
		} catch (InvalidKeyException e) {
			if (listener != null)
				listener.onError(FqeError.INVALID_KEY, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.INVALID_KEY, "" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			if (listener != null)
				listener.onError(FqeError.NO_SUCH_ALGORITHM, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.NO_SUCH_ALGORITHM, "" + e.getMessage());
		} catch (IOException e) {
			if (listener != null)
				listener.onError(FqeError.IO, "" + e.getMessage());
			return FQEUtil.getVariable(FqeError.IO, "" + e.getMessage());
		} finally {
			closeZipFile(zipIn);
		}
		// Reached after success or cancellation; both return NO_ERROR, and cancellation is
		// signalled only through onCancelled.
		return FQEUtil.getVariable(FqeError.NO_ERROR, "");
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops
	 * "/data/out" from matching "/data/outer/x"; for example, "/data/out/../x" becomes "/data/x",
	 * which fails the prefix test. A canonicalization failure throws IOException, which call
	 * reports as an IO error.
	 */
	private static boolean isInsideFolder(String base, String path) throws IOException {
		String basePath = new File(base + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * A failed close is reported through onError but does not change the value call returns.
	 */
	private void closeZipFile(ZipInputStream zis) {
		if (zis != null) {
			try {
				zis.close();
			} catch (IOException e) {
				if (listener != null)
					listener.onError(FqeError.IO, "" + e.getMessage());
			}
		}
	}
}
