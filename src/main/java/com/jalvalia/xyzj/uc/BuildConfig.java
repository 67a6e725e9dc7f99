package com.jalvalia.xyzj.uc;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
