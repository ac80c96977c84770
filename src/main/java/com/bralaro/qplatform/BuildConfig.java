package com.bralaro.qplatform;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
