/*
 * Holds shared constants: a log tag, user-facing messages for three FQEListener errors, two file
 * names, AES sizes, and JSON key and value strings.
 */
package com.bralaro;

import java.util.HashMap;

class FQEConfig {

    static final String    TAG = "[FQ][DEBUG][SERVICE]";

    /**
     * Mutable static map filled once by the static block below, so any FqeError without an entry
     * gets null from get.
     */
    static HashMap<FQEListener.FqeError, String> errorCodeMap = new HashMap<>();
    static {
        errorCodeMap.put(FQEListener.FqeError.NOT_IDENTIFY, "Users need to pass identify in Q-Manager first!!");
        errorCodeMap.put(FQEListener.FqeError.NOT_LOGIN, "Users need to login in Q-Manager first!!");
        errorCodeMap.put(FQEListener.FqeError.NETWORK_ERROR, "Please make sure that your internet connection is enabled.");
    }

    static final String    STRING_ENCODING = "UTF-8";

    static final String    FQE_MANIFEST_FILE   = "Manifest.json";
    static final String    FQE_DATA_FILE       = "Encrypted.bin";

    // for AES/RSA
    static final int       AES_KEY_LEN        = 128;
    /**
     * 16 bytes, which matches the AES block size.
     */
    static final int       AES_IV_LEN         = 16;
    /**
     * 16 * 256 = 4096 bytes, a whole number of AES blocks.
     */
    static final int       AES_BUFFER_SIZE    = AES_IV_LEN * 256;

    // below for json
    static final String    KEY_ENCODING        = "Encoding";
    static final String    KEY_FILESIZE        = "Filesize";
    static final String    KEY_FILENAME        = "Filename";
    static final String    KEY_SUBJECT         = "Subject";
    static final String    KEY_VERSION         = "Version";
    static final String    KEY_FOLDER          = "Folder";
    /**
     * Same text as STRING_ENCODING, but held as a separate constant.
     */
    static final String    VALUE_ENCODING      = "UTF-8";

    static final String    VALUE_VERSION       = "1.0";

    static final String    KEY_SENDER               = "Sender";
    static final String    KEY_SENDER_ACCOUNTID     = "Account-ID";
    static final String    KEY_SENDER_RSA           = "RSA";
    static final String    KEY_SENDER_RSA_AESKEY    = "AES-Key";

    /**
     * The sender and receiver constants hold identical strings, so editing one leaves the other
     * unchanged.
     */
    static final String    KEY_RECEIVERS            = "Receivers";
    static final String    KEY_RECEIVERS_ACCOUNTID  = "Account-ID";
    static final String    KEY_RECEIVERS_RSA        = "RSA";
    static final String    KEY_RECEIVERS_RSA_AESKEY = "AES-Key";

    static final String    KEY_CRYPTOVERSION        = "Crypto-Version";
    static final String    KEY_CRYPTOVERSION_AES    = "AES";
    static final String    KEY_CRYPTOVERSION_RSA    = "RSA";

    /**
     * Both values are javax.crypto Cipher transformation strings in algorithm/mode/padding form.
     */
    static final String    VALUE_CRYPTO_VERSION_AES = "AES/CBC/PKCS7Padding";
    static final String    VALUE_CRYPTO_VERSION_RSA = "RSA/ECB/PKCS1Padding";

    static final String    KEY_TIMESTAMP            = "Timestamp";
    static final String    KEY_TIMESTAMP_AES        = "AES";
    static final String    KEY_TIMESTAMP_AES_START  = "Start";
    static final String    KEY_TIMESTAMP_AES_END    = "End";
    static final String    KEY_TIMESTAMP_AES_COUNT  = "Count";
}
