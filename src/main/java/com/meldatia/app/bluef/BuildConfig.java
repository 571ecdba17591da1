package com.meldatia.app.bluef;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
