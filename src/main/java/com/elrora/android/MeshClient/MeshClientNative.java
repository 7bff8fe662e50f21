/*
 * Java binding to the native mesh library libmeshclient.so. The static initializer loads the
 * library, and the native methods form the API that receivers and services call to pass in events,
 * peers, sockets and the VPN file descriptor. MeshClientNativeThread runs the native engine on its
 * own thread. Its constructor calls preInit on the creating thread. run then uploads pending crash
 * dumps, pushes OS stats, calls init with the app's callbacks, sets the Bluetooth name, reports
 * initialized, and blocks in native run until the engine returns.
 */
package com.elrora.android.MeshClient;

import android.util.Log;

import java.io.File;

public class MeshClientNative
{
    public static final String TAG = "MeshClientNative";

    public static final boolean BYTE_CREDITS = false;

    /**
     * Runs once when the class is first used, before any native method can be called. A copy in
     * the app's files directory is tried first, and the packaged library is the fallback. If both
     * fail, the error is only reported and later native calls throw UnsatisfiedLinkError.
     */
    static 
    {
        // try to load a local copy of meshclient library first
        boolean loaded = false;

        String localLib = Misc.makeAbsolute("libmeshclient.so");
        File f = new File(localLib);
        // Files of 4096 bytes or less are skipped, so an empty or truncated copy does not block
        // the fallback.
        if (f.exists() && f.length() > 4096)
        {
            try
            {
                Log.i(TAG, "Trying to load " + localLib);
                // Runtime.load needs an absolute path, which makeAbsolute supplies.
                Runtime.getRuntime().load(localLib);
                Log.i(TAG, "Loaded " + localLib);
                loaded = true;
            } catch (UnsatisfiedLinkError e)
            {
                ErrorReporter.r(TAG, "Could not load local libmeshclient.so", e);
            }
        }

        if (!loaded)
        {
            try
            {
                Log.i(TAG, "Trying to load libmeshclient.so");
                // loadLibrary("meshclient") maps to the packaged libmeshclient.so.
                System.loadLibrary("meshclient");
                Log.i(TAG, "Loaded libmeshclient.so");
            } catch (UnsatisfiedLinkError e)
            {
                ErrorReporter.r(TAG, "Could not load libmeshclient.so", e);
            }
        }
    }
    public static native int getLibraryVersion();

    public static class MeshClientNativeThread extends Thread
    {
        public static final String TAG = "MeshClientThread";
        private String mVersion, mApk, mDataDir, mCacheDir;
        private MeshClientApplication.Callbacks mCallbacks;

        /**
         * The constructor runs on the caller's thread, so preInit and the version query happen
         * there, before start() is called.
         */
        public MeshClientNativeThread(String version, String apk, String dataDir, String cacheDir, MeshClientApplication.Callbacks callbacks)
        {
            mVersion = version; mApk = apk; mDataDir = dataDir; mCacheDir = cacheDir; mCallbacks = callbacks;
            preInit();
            Log.d(TAG, "libmeshclient.so version:"+getLibraryVersion());
        }

        /**
         * init must come before setName and the native run. mCallbacks.initialized() fires only
         * after init and setName have returned.
         */
        public void run()
        {
            Log.d(TAG, "BEGIN MeshClientNativeThread" + this);
            setName("MeshClientNativeThread");
            CrashReporter.sendCrashReport();
            StatsReporter.updateOSStats();
            MeshClientNative.init(mVersion, mCallbacks, mApk, mDataDir, mCacheDir);

            MeshClientNative.setName(Bluetooth.getName());

            mCallbacks.initialized();
            // Blocks for the engine's lifetime; the END log appears only after the native loop
            // returns.
            MeshClientNative.run();
            Log.d(TAG, "END MeshClientNativeThread");
        }
    }

    /**
     * Private, so it is reached only through the thread's constructor.
     */
    private static native void preInit();
    private static native void init(String version, MeshClientApplication.Callbacks callbacks, String apk, String dataDir, String cacheDir);

    private static native void run();

    public static native void setName(String name);
    public static native void setOSStats(String stats);
    public static native void setEnabled(boolean enabled);
    public static native void setUserActive(boolean active);
    public static native void internetConnection(boolean connected, boolean wifi, String origin);
    public static native void setBSSIDs(String bssids);
    public static native void beacon(String bluetoothAddress, int channel, String name, String location, boolean connectable);
    public static native void insertIPPeer(String address);
    public static native void insertPeer(String mac, int port, boolean destructive, boolean paired, boolean connectable);
    public static native void fetchPeerList();
    public static native void setBluetoothState(boolean enabled);
    public static native void disconnectWifiDirectPeers();
    public static native void passConnectedSocket( int fd, String mac, int channel, String addr);
    public static native void passConnectedSocketData( int fd, String mac, int channel, String addr);
    public static native void passListeningSocket( int fd);
    public static native void passListeningSocketData( int fd);
    public static native void connectAttemptComplete(boolean attempted, boolean success, double duration);
    public static native void tryOneConnection();
    public static native void insertDivertFile(int fd);
    public static native void closeDivertFile();
    public static native void triggerConnections();
    public static native void revoked();

    public static native void enableCredit();
    public static native void disableCredit();
    public static native boolean isCreditEnabled();
    public static native long getBytesCredit();
    public static native void purchaseCredit(long bytes);
}
