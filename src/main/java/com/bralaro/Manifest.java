package com.bralaro;

/**
 * The manifest of an FQE package as one account reads it: the original file's name and size, the
 * read limits and the one-time AES key of the data.
 */
class Manifest {
    private String filename;
    private long filesize;
    private Timestamp timestamp;
    private AesKeyData aesKey;

    Manifest(String filename, long filesize, Timestamp timestamp, AesKeyData aesKey) {
        this.filename = filename;
        this.filesize = filesize;
        this.timestamp = timestamp;
        this.aesKey = aesKey;
    }

    String getFilename() {
        return filename;
    }

    long getFilesize() {
        return filesize;
    }

    Timestamp getTimestamp() {
        return timestamp;
    }

    AesKeyData getAesKey() {
        return aesKey;
    }
}
