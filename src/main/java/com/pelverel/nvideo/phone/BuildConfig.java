package com.pelverel.nvideo.phone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
