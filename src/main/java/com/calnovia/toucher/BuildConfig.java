package com.calnovia.toucher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
