package com.quasaren.andop;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
