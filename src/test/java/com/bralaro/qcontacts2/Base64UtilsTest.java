package com.bralaro.qcontacts2;

import android.util.Base64;

import com.elrevia.software.algorithm.Cipher.RSACipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {

    /** A contact's key, sent as PEM body text with its line breaks, is read back as that key. */
    @Test
    public void contactKeyIsReadFromWrappedBase64() throws Exception {
        KeyPair pair = (KeyPair) new RSACipher().generateKey(null);
        String wrapped = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);

        assertEquals(pair.getPublic(), SyncAdapter.convertToPublicKey(wrapped));
    }
}
