package com.bravatro.thanks.touch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
