/*
 * Opens and rewrites FQE packages, which are zip files holding a JSON manifest entry beside the
 * encrypted data. decryptFqeManifest reads the manifest through getManifestJsonObj and asks
 * SocialNetwork for the logged-in account and its private key. It then finds that account's
 * RSA-sealed entry, unseals the AES key and IV, and decrypts the read limits into a Manifest.
 * decryptFqeFile builds on it and hands the manifest's key to an FQEDecodeFileCallable on a single
 * shared worker thread. updateManifest and packageManifest go the other way: the first seals
 * limits into a manifest object, and the second writes manifest text back into the package through
 * a temporary file.
 */
package com.bralaro;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bralaro.FQEListener.FqeError;

/**
 * Reads FQE packages for the logged-in account. In "Manifest.json" the sender and each receiver
 * ({"Account-ID", "RSA": {"AES-Key"}}) hold the one-time AES key and IV of "Encrypted.bin"
 * (AesKeyData.getKeyIvBytes), RSA-encrypted with that account's public key, Base64 encoded.
 * "Timestamp": {"AES": {"Start", "End", "Count"}} holds the read limits, each value's decimal
 * text AES-encrypted with the one-time key and Base64 encoded, so that only a holder of the key
 * can set them.
 */
class FQECrypto {
    /**
     * One worker thread shared by every FQECrypto, so decodes and failure results submitted to it
     * run one at a time, in submission order.
     */
    private static ExecutorService _pool = Executors.newSingleThreadExecutor();

    private Context context;
    private SocialNetwork socialNetwork;

    FQECrypto(Context context) {
        this.context = context;
        // Each FQECrypto makes its own SocialNetwork from the given context; it is used for
        // account lookups and is also passed on to the decode task.
        this.socialNetwork = new SocialNetwork(context);
    }

    /**
     * Opens the manifest with the account's private key. On failure the listener, when given, is
     * told why and null is returned.
     */
    Manifest decryptFqeManifest(String path, ManifestListener listener) {
        // The catch below turns each exception from reading, parsing or RSA into an FqeError
        // through toFqeError, so errors reach the caller as a null result plus a listener call,
        // not as exceptions.
        try {
            JSONObject json = getManifestJsonObj(path);
            AccountInfo account = new AccountInfo();
            // AccountInfo is filled in as an out-parameter; a NoLogin code becomes NOT_LOGIN in
            // fail(listener, code), and any other non-NoError code becomes UNKNOWN.
            ErrorCode code = socialNetwork.getAccountInfo(account);
            if (code != ErrorCode.NoError) {
                return fail(listener, code);
            }
            // The returned Variable yields the ErrorCode on the first pop and, only when that is
            // NoError, the PrivateKey on the second, so the two pops must stay in this order.
            Variable keyResult = socialNetwork.getSecurityInfo(SecurityInfo.private_key);
            code = Variable.pop(keyResult);
            if (code != ErrorCode.NoError) {
                return fail(listener, code);
            }
            PrivateKey privateKey = Variable.pop(keyResult);
            // The sender is checked before the receivers, so an account listed in both places uses
            // the sender's sealed key.
            String sealedKey = findSealedKey(json, account.getLoginAccountId());
            if (sealedKey == null) {
                return fail(listener, FqeError.INVALID_KEY, "The file is not shared with this account.");
            }
            // The RSA transform comes from FQEConfig and must match the one that sealed the key
            // into the manifest.
            Cipher rsa = Cipher.getInstance(FQEConfig.VALUE_CRYPTO_VERSION_RSA);
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            AesKeyData aesKey = new AesKeyData();
            // The sealed value is Base64 without line wraps, and the RSA plaintext is the
            // key-and-IV bytes in AesKeyData's own layout; a failure in doFinal lands in the catch
            // below.
            aesKey.setKeyIvBytes(rsa.doFinal(Base64.decode(sealedKey, Base64.NO_WRAP)));
            // A null key after setKeyIvBytes means the unsealed bytes gave no usable key; it is
            // reported here as INVALID_KEY rather than left to fail later in the AES cipher.
            if (aesKey.getAesKey() == null) {
                return fail(listener, FqeError.INVALID_KEY, "The file key can't be read.");
            }
            // getString and getLong throw JSONException when the name or size is missing, which
            // maps to ILLEGAL_ARGUMENT; readTimestamp runs here too, so a limit that fails to
            // decrypt fails the whole manifest.
            return new Manifest(json.getString(FQEConfig.KEY_FILENAME), json.getLong(FQEConfig.KEY_FILESIZE),
                    readTimestamp(json, aesKey), aesKey);
        } catch (Exception e) {
            // Concatenating with "" guards against a null message, which gives the text "null"
            // instead of a null string.
            return fail(listener, toFqeError(e), "" + e.getMessage());
        }
    }

    /**
     * Decrypts the package's data to the listener, within its read limits.
     */
    Future<Variable> decryptFqeFile(String path, final FQEReadListener listener) {
        // The one-element array lets the anonymous listener hand its failure Variable out, because
        // a captured local must be effectively final. decryptFqeManifest calls onError before it
        // returns null, so failure[0] is set by the time manifest is checked.
        final Variable[] failure = new Variable[1];
        // The wrapping listener both records the failure and forwards it to the caller's listener,
        // which may be null.
        Manifest manifest = decryptFqeManifest(path, new ManifestListener() {
            @Override
            public void onError(FqeError error, String message) {
                failure[0] = FQEUtil.getVariable(error, message);
                if (listener != null)
                    listener.onError(error, message);
            }
        });
        if (manifest == null) {
            // A failure still comes back through the pool as a Future, so callers get the same
            // type either way; the Variable holds the FqeError and then the message, as
            // FQEUtil.getVariable pushes them.
            return _pool.submit(new Callable<Variable>() {
                @Override
                public Variable call() {
                    return failure[0];
                }
            });
        }
        // The task gets the app's cache directory, and the key both on its own and inside the
        // manifest.
        return _pool.submit(new FQEDecodeFileCallable(this, socialNetwork, path, new File(path), manifest.getAesKey(),
                context.getCacheDir().getPath(), manifest, listener, false));
    }

    JSONObject getManifestJsonObj(String path) throws IOException, JSONException {
        // Entries are walked in order until the first whose name matches the manifest name,
        // ignoring case; entries before it are passed over without being read.
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (FQEConfig.FQE_MANIFEST_FILE.equalsIgnoreCase(entry.getName())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole zip, so
                    // only the manifest's bytes are collected.
                    while ((count = zipIn.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // Returning from inside the try still runs the finally, so the stream is
                    // closed on success too.
                    return new JSONObject(out.toString(FQEConfig.STRING_ENCODING));
                }
            }
        } finally {
            zipIn.close();
        }
        // This is reached only when no entry matched; the IOException becomes FqeError.IO in
        // decryptFqeManifest.
        throw new IOException("No " + FQEConfig.FQE_MANIFEST_FILE + " in " + path);
    }

    /**
     * Writes the read limits into the manifest, sealed with the package's AES key.
     */
    void updateManifest(JSONObject json, Timestamp timestamp, AesKeyData aesKey) throws Exception {
        // Each limit is encrypted on its own with a fresh cipher from FQEUtil.getAesCipher, all
        // with the package's same key and IV. A null limit is left out, and readTimestamp then
        // reads it back as null.
        JSONObject limits = new JSONObject();
        sealValue(limits, FQEConfig.KEY_TIMESTAMP_AES_START, timestamp.getStart(), aesKey);
        sealValue(limits, FQEConfig.KEY_TIMESTAMP_AES_END, timestamp.getEnd(), aesKey);
        sealValue(limits, FQEConfig.KEY_TIMESTAMP_AES_COUNT, timestamp.getCount(), aesKey);
        // Replaces any earlier timestamp object whole; for example, writing a Count with null
        // Start and End drops any Start and End stored before.
        json.put(FQEConfig.KEY_TIMESTAMP, new JSONObject().put(FQEConfig.KEY_TIMESTAMP_AES, limits));
    }

    /**
     * Replaces the package's manifest entry, keeping the data entry as it is.
     */
    void packageManifest(String path, String manifestJson) throws IOException {
        File packageFile = new File(path);
        // The new zip goes to a sibling ".tmp" file and is renamed over the package only after
        // every entry is copied, so a failure mid-copy leaves the original package untouched.
        File tempFile = new File(path + ".tmp");
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(packageFile)));
        ZipOutputStream zipOut;
        try {
            zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        } catch (IOException e) {
            // The finally below does not cover this point yet, so the input stream is closed here
            // before rethrowing.
            zipIn.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[4096];
            int count;
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // The old manifest is dropped wherever it sits, and the new one is always appended
                // as the last entry.
                if (FQEConfig.FQE_MANIFEST_FILE.equalsIgnoreCase(entry.getName())) {
                    continue;
                }
                // Only the entry name is carried over to the new entry; other fields of the old
                // entry are not copied.
                zipOut.putNextEntry(new ZipEntry(entry.getName()));
                while ((count = zipIn.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, count);
                }
                zipOut.closeEntry();
            }
            zipOut.putNextEntry(new ZipEntry(FQEConfig.FQE_MANIFEST_FILE));
            zipOut.write(manifestJson.getBytes(FQEConfig.STRING_ENCODING));
            zipOut.closeEntry();
        } finally {
            // Closing zipOut writes the zip's central directory, so the rename below must come
            // after it.
            zipIn.close();
            zipOut.close();
        }
        // renameTo reports failure by returning false, not by throwing; on failure the temp file
        // is deleted and the original package stays as it was.
        if (!tempFile.renameTo(packageFile)) {
            tempFile.delete();
            throw new IOException("Unable to replace " + path);
        }
    }

    /**
     * Returns the Base64 sealed key of the matching account, or null when neither the sender nor
     * any receiver matches; a matching entry that lacks its RSA object or key throws
     * JSONException.
     */
    private static String findSealedKey(JSONObject json, String accountId) throws JSONException {
        JSONObject sender = json.optJSONObject(FQEConfig.KEY_SENDER);
        if (sender != null && accountId.equals(sender.optString(FQEConfig.KEY_SENDER_ACCOUNTID))) {
            return sender.getJSONObject(FQEConfig.KEY_SENDER_RSA).getString(FQEConfig.KEY_SENDER_RSA_AESKEY);
        }
        JSONArray receivers = json.optJSONArray(FQEConfig.KEY_RECEIVERS);
        // The null check sits in the loop condition, so a manifest without a receivers array
        // simply falls through to null.
        for (int i = 0; receivers != null && i < receivers.length(); i++) {
            JSONObject receiver = receivers.getJSONObject(i);
            if (accountId.equals(receiver.optString(FQEConfig.KEY_RECEIVERS_ACCOUNTID))) {
                return receiver.getJSONObject(FQEConfig.KEY_RECEIVERS_RSA).getString(FQEConfig.KEY_RECEIVERS_RSA_AESKEY);
            }
        }
        return null;
    }

    /**
     * Returns null when the manifest has no Timestamp object, which means no read limits; when
     * that object is present, its AES object must be too, or a JSONException follows.
     */
    private static Timestamp readTimestamp(JSONObject json, AesKeyData aesKey) throws Exception {
        JSONObject timestamp = json.optJSONObject(FQEConfig.KEY_TIMESTAMP);
        if (timestamp == null) {
            return null;
        }
        JSONObject limits = timestamp.getJSONObject(FQEConfig.KEY_TIMESTAMP_AES);
        String start = openValue(limits, FQEConfig.KEY_TIMESTAMP_AES_START, aesKey);
        String end = openValue(limits, FQEConfig.KEY_TIMESTAMP_AES_END, aesKey);
        String count = openValue(limits, FQEConfig.KEY_TIMESTAMP_AES_COUNT, aesKey);
        // Each limit is decimal text; for example, a Count that decrypts to "3" becomes Integer 3,
        // and a missing one stays null. Non-numeric text throws NumberFormatException, an
        // IllegalArgumentException, which maps to ILLEGAL_ARGUMENT.
        return new Timestamp(start == null ? null : Long.valueOf(start), end == null ? null : Long.valueOf(end),
                count == null ? null : Integer.valueOf(count));
    }

    private static String openValue(JSONObject limits, String name, AesKeyData aesKey) throws Exception {
        // An absent name means that limit is unset, not an error.
        if (!limits.has(name)) {
            return null;
        }
        // A new cipher is made for each value with the same key and IV; sealValue does the same,
        // so the two must stay in step.
        Cipher cipher = FQEUtil.getAesCipher(aesKey, Cipher.DECRYPT_MODE);
        byte[] value = cipher.doFinal(Base64.decode(limits.getString(name), Base64.NO_WRAP));
        return new String(value, FQEConfig.STRING_ENCODING);
    }

    private static void sealValue(JSONObject limits, String name, Object value, AesKeyData aesKey) throws Exception {
        if (value != null) {
            Cipher cipher = FQEUtil.getAesCipher(aesKey, Cipher.ENCRYPT_MODE);
            // String.valueOf writes a Long or Integer as decimal text, which is the form
            // Long.valueOf and Integer.valueOf parse back in readTimestamp.
            byte[] sealed = cipher.doFinal(String.valueOf(value).getBytes(FQEConfig.STRING_ENCODING));
            limits.put(name, Base64.encodeToString(sealed, Base64.NO_WRAP));
        }
    }

    /**
     * NoLogin becomes NOT_LOGIN with its text from errorCodeMap; any other code becomes UNKNOWN,
     * with the code's string form as the message.
     */
    private static Manifest fail(ManifestListener listener, ErrorCode code) {
        if (code == ErrorCode.NoLogin) {
            return fail(listener, FqeError.NOT_LOGIN, FQEConfig.errorCodeMap.get(FqeError.NOT_LOGIN));
        }
        return fail(listener, FqeError.UNKNOWN, "" + code);
    }

    /**
     * Always returns null, so callers can report and return in one statement.
     */
    private static Manifest fail(ManifestListener listener, FqeError error, String message) {
        if (listener != null) {
            listener.onError(error, message);
        }
        return null;
    }

    /**
     * Exception types not listed here, such as a NullPointerException, become UNKNOWN.
     */
    private static FqeError toFqeError(Exception e) {
        if (e instanceof IOException) {
            return FqeError.IO;
        } else if (e instanceof JSONException || e instanceof IllegalArgumentException) {
            return FqeError.ILLEGAL_ARGUMENT;
        } else if (e instanceof BadPaddingException) {
            return FqeError.BAD_PADDING;
        } else if (e instanceof IllegalBlockSizeException) {
            return FqeError.ILLEGAL_BLOCKSIZE;
        } else if (e instanceof InvalidKeyException) {
            return FqeError.INVALID_KEY;
        } else if (e instanceof NoSuchAlgorithmException) {
            return FqeError.NO_SUCH_ALGORITHM;
        }
        return FqeError.UNKNOWN;
    }
}
