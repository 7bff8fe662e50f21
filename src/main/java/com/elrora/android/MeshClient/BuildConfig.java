package com.elrora.android.MeshClient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
