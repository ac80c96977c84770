/*
 * Pairs one authentication method with the fragment that runs it and the drawable id shown for it.
 * Only the constructor sets state: it switches on the AuthType, creates a new fragment and records
 * a selected-icon resource id, and the getters then return those fixed values. The plain types get
 * Verify fragments and the types ending in Login get Login fragments, so each item owns one
 * fragment, built at construction.
 */
package com.bralaro.ui.component;

import com.bralaro.qplatform.R;
import com.bralaro.ui.login.LoginEmailPassword;
import com.bralaro.ui.login.LoginFacial;
import com.bralaro.ui.login.LoginBralaRoFingerprint;
import com.bralaro.ui.login.LoginMobilePassword;
import com.bralaro.ui.login.LoginSamsungFingerprint;
import com.bralaro.ui.login.LoginVoice;
import com.bralaro.ui.verify.VerifyFacial;
import com.bralaro.ui.verify.VerifyBralaRoFingerprint;
import com.bralaro.ui.verify.VerifyPassword;
import com.bralaro.ui.verify.VerifyPicLock;
import com.bralaro.ui.verify.VerifySamsungFingerprint;
import com.bralaro.ui.verify.VerifyVoice;
import com.bralaro.ui.verify.ble.VerifyBioPass;

import utils.AuthFragment;

public class BralaRoAuthItem {
	private int icon_unselect_reource;
	private int icon_select_reource;

	private AuthFragment authFragmnet;

	/**
	 * A null authtype throws NullPointerException at the switch. Iris and BLELogin have no case,
	 * so for them the fragment stays null and the selected icon id stays 0.
	 */
	public BralaRoAuthItem(AuthType authtype) {

		switch (authtype) {
		case Password:
			authFragmnet = new VerifyPassword();
			icon_select_reource = R.drawable.icon_login_drawer_password;
			break;

		case BralaRoFingerprint:
			authFragmnet = new VerifyBralaRoFingerprint();
			icon_select_reource = R.drawable.icon_login_drawer_finger;
			break;

		case SamsungFingerprint:
			authFragmnet = new VerifySamsungFingerprint();
			icon_select_reource = R.drawable.icon_login_drawer_samsung_finger;
			break;

		case Voice:
			authFragmnet = new VerifyVoice();
			icon_select_reource = R.drawable.icon_login_drawer_voice;
			break;

		case Facial:
			authFragmnet = new VerifyFacial();
			icon_select_reource = R.drawable.icon_login_drawer_face;
			break;

		case BioPass:
			authFragmnet = new VerifyBioPass();
			icon_select_reource = R.drawable.icon_login_drawer_ble;
			break;

		case PicLock:
			authFragmnet = new VerifyPicLock();
			icon_select_reource = R.drawable.but_login_biopassflow_pressed;
			break;

		case MobilePasswordLogin:
			authFragmnet = new LoginMobilePassword();
			icon_select_reource = R.drawable.but_login_mobile_normal;
			break;

		case EmailPasswordLogin:
			authFragmnet = new LoginEmailPassword();
			icon_select_reource = R.drawable.but_login_email_normal;
			break;

		case BralaRoFingerprintLogin:
			authFragmnet = new LoginBralaRoFingerprint();
			icon_select_reource = R.drawable.but_login_finger_normal;
			break;

		case SamsungFingerprintLogin:
			authFragmnet = new LoginSamsungFingerprint();
			icon_select_reource = R.drawable.but_login_samsung_finger_normal;
			break;

		case VoiceLogin:
			authFragmnet = new LoginVoice();
			icon_select_reource = R.drawable.but_login_voice_normal;
			break;

		case FacialLogin:
			authFragmnet = new LoginFacial();
			icon_select_reource = R.drawable.but_login_face_normal;
			break;

		}
	}

	/**
	 * Thirteen of these fifteen constants have a case in the constructor; the switch matches them
	 * by name.
	 */
	public enum AuthType {
		Password, BralaRoFingerprint, SamsungFingerprint, Voice, Facial, Iris, BioPass, PicLock, MobilePasswordLogin, EmailPasswordLogin, BralaRoFingerprintLogin, SamsungFingerprintLogin, VoiceLogin, FacialLogin, BLELogin
	}

	/**
	 * Returns the same instance for the item's whole lifetime. A fresh fragment needs a new
	 * BralaRoAuthItem.
	 */
	public AuthFragment getFragment() {
		return authFragmnet;
	}

	/**
	 * Returns the drawable id chosen in the constructor, or 0 for a type without a case.
	 */
	public int icon_select_reource() {
		return icon_select_reource;
	}

	public int icon_unselect_reource() {
		return icon_unselect_reource;
	}
}
