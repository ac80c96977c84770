/*
 * Runs the inherited voice verification, passing true to its two-argument constructor.
 */
package com.bralaro.control.login;

import android.content.Context;

import com.bralaro.control.verify.VerifyVoiceControl;

public class VoiceLoginControl extends VerifyVoiceControl {

	public VoiceLoginControl(Context context) {
		super(context , true);
	}
}
