package com.syterex.rubixremotecontroll;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
