package com.velsaro.btmp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
