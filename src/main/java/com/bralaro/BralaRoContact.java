package com.bralaro;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * A phone contact that has a BralaRo account and public key, as the service hands it to apps.
 * The key travels as its X.509 encoding, as MobilePhoneBook.Contact keeps it.
 */
public class BralaRoContact implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountId;
    private String displayName;
    private String phoneNumber;
    private byte[] publicKeyBytes;

    public String getAccountId() {
        return accountId;
    }

    void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Null when the contact has no key or it can't be read.
     */
    public PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        } catch (Exception e) {
            return null;
        }
    }

    void setPublicKey(PublicKey publicKey) {
        publicKeyBytes = publicKey == null ? null : publicKey.getEncoded();
    }
}
