/*
 * Reuses the inherited fingerprint verification unchanged for login; the constructor only passes
 * the context up to it.
 */
package com.bralaro.control.login;

import android.content.Context;

import com.bralaro.control.verify.VerifyBralaRoFingerprintControl;

public class BralaRoFingerprintLoginControl extends VerifyBralaRoFingerprintControl {

	public BralaRoFingerprintLoginControl(Context context) {
		super(context);
	}

}
