package com.ralneza.duobei;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
