/*
 * Runs the inherited facial verification in login mode, so starting requires the logged-in account
 * itself to have enrolled rather than any template existing.
 */
package com.bralaro.control.login;

import android.content.Context;

import com.bralaro.control.verify.VerifyFacialControl;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;

public class FacialLoginControl extends VerifyFacialControl {

	public FacialLoginControl(Context context , DrawableCameraSurfaceView cameraSurfaceView) {
		super(context, cameraSurfaceView);
		this.setUsingFromLogin(true);
	}

}
