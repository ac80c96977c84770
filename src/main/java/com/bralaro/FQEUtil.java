package com.bralaro;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import com.bralaro.FQEListener.FqeError;

class FQEUtil {

    /**
     * The AES cipher of FQEConfig.VALUE_CRYPTO_VERSION_AES. For 16-byte blocks PKCS#7 padding is
     * what the JCE names PKCS5Padding.
     */
    static Cipher getAesCipher(AesKeyData keyData, int mode) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, keyData.getAesKey(), new IvParameterSpec(keyData.getIv()));
            return cipher;
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Number of 4 KiB chunks between two progress updates, about a hundred updates a file.
     */
    static int getUpdateInterval(long fileSize) {
        return (int) (fileSize / FQEConfig.AES_BUFFER_SIZE / 100);
    }

    static Variable getVariable(FqeError error) {
        Variable variable = new Variable();
        Variable.push(variable, error);
        return variable;
    }

    static Variable getVariable(FqeError error, String message) {
        Variable variable = getVariable(error);
        Variable.push(variable, message);
        return variable;
    }

    /**
     * A free name beside the given one: "a.txt" gives "a(1).txt", or "a(2).txt" when that exists.
     */
    static String prepareOutputFileName(String fileName) {
        File file = new File(fileName);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "(" + i + ")" + extension);
            if (!candidate.exists()) {
                return candidate.getPath();
            }
        }
    }
}
