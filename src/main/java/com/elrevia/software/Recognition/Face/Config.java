package com.elrevia.software.Recognition.Face;

/**
 * Settings of the VelmeBex face and speech SDK.
 */
public final class Config {
    /**
     * The licence key that KLFSDK_Activate checks. The project holds no key, so the SDK refuses
     * activation and the face and voice engines stay unusable.
     */
    public static final String KEY = null;

    private Config() {
    }
}
