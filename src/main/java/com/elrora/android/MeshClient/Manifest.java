/*
 * Holds the name of the app's custom broadcast permission as a constant for code.
 */
package com.elrora.android.MeshClient;

public final class Manifest {
    public static final class permission {
        public static final String PERMISSION_BROADCAST = "com.elrora.android.MeshClient.PERMISSION_BROADCAST";
    }
}
