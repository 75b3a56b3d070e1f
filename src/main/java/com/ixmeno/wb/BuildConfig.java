package com.ixmeno.wb;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
