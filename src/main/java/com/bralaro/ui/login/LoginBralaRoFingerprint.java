/*
 * Reuses the inherited fingerprint verify fragment as a login page, and only changes its device
 * check mask after super.onCreate to ATTACH, HAS_ENROL, PERMISSION and SUPPORT_OTG OR-ed together.
 */
package com.bralaro.ui.login;

import android.os.Bundle;

import com.bralaro.qplatform.QConfig;
import com.bralaro.ui.verify.VerifyBralaRoFingerprint;

public class LoginBralaRoFingerprint extends VerifyBralaRoFingerprint {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCheckDeviceType(QConfig.CheckDeviceType.ATTACH | QConfig.CheckDeviceType.HAS_ENROL 
				| QConfig.CheckDeviceType.PERMISSION | QConfig.CheckDeviceType.SUPPORT_OTG);
	}
	
}
