/*
 * Login page that reuses the Samsung fingerprint verify fragment unchanged.
 */
package com.bralaro.ui.login;

import com.bralaro.ui.verify.VerifySamsungFingerprint;

public class LoginSamsungFingerprint extends VerifySamsungFingerprint {
}
