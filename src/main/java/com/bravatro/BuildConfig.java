package com.bravatro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
