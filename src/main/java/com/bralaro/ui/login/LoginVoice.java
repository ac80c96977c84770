/*
 * Voice login page that runs the inherited voice verify fragment, passing isLogin(true) after
 * super.onCreate has run.
 */
package com.bralaro.ui.login;

import android.os.Bundle;

import com.bralaro.ui.verify.VerifyVoice;

import utils.ReusableUtil;

public class LoginVoice extends VerifyVoice {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        ReusableUtil.Log(FRAGMENT_TAG,"onCreate");
    	super.onCreate(savedInstanceState);
    	isLogin(true);
		
	}

}
