package com.elrevia.software.Recognition;

import ch.velmebex.klfsdk.VelmeBexFaceSDK;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.natives.ShadowVelmeBexFaceSDK;

/**
 * The SDK stand-in as if its licence key were there, so that a test starts from past the
 * activation check. Only tests use it.
 */
@Implements(value = VelmeBexFaceSDK.class, isInAndroidSdk = false)
public class LicensedVelmeBexFaceSDK extends ShadowVelmeBexFaceSDK {
    @Implementation
    protected static KLFSDK_Error KLFSDK_Activate(String key) {
        activated = true;
        return KLFSDK_Error.KLFSDK_NO_ERROR;
    }
}
