package com.jalnedex.mobson.view;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
