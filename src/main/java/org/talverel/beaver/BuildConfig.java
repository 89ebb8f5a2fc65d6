package org.talverel.beaver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
