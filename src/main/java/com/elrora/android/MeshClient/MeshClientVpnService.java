/*
 * Builds a VPN interface when created and hands its file descriptor to the native library, which
 * then receives the diverted traffic. Start, stop and revoke events are reported to the
 * MeshClientApplication singleton. If setup throws IllegalStateException, the VPN is marked broken
 * and the application is asked to stop the service.
 */
package com.elrora.android.MeshClient;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class MeshClientVpnService extends VpnService
{
    private static final String TAG = "MeshClientVpnService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d(TAG, "onStartCommand: " + intent + " : " + flags + " : " + startId);

            MeshClientApplication.singleton.startedVpnService();

        return START_STICKY; // Still running.
    }

    @Override
    public void onCreate() 
    {
        Log.d(TAG, "onCreate");
        
        Builder b = new Builder();
        b.addAddress("172.21.12.12", 32);
        b.addRoute("0.0.0.0", 0);
        b.addDnsServer("8.8.8.8");
        b.addDnsServer("8.8.4.4");
        b.setSession("Mesh Client");
        Log.i(TAG, "New interface: " + b);
        
        try
        {
            ParcelFileDescriptor desc;
            // establish() returns null when the app has not been prepared for VPN use; then
            // nothing is passed to the native layer.
            desc = b.establish();
            if (desc != null)
            {
                // detachFd hands ownership of the descriptor to native code, so the
                // ParcelFileDescriptor no longer closes it.
                MeshClientNative.insertDivertFile(desc.detachFd());
            }
        }
        catch (IllegalStateException e)
        {
            // The flag is set before stopVpnService so the application can see why the service
            // stopped.
            MeshClientApplication.singleton.vpn_broken = true;
            ErrorReporter.r("MeshClientVpnService", "VPN onCreate", e);
            MeshClientApplication.singleton.stopVpnService();
        }
    }

    @Override
    public void onRevoke()
    {
        Log.d(TAG, "onRevoke");
        // Native code is told of the revocation before the divert file is closed, and
        // super.onRevoke runs last.
        MeshClientNative.revoked();

        EasyTracker.getTracker().sendEvent("ui_automation", "vpn", "revoked", 0L);

        MeshClientNative.closeDivertFile();
        super.onRevoke();
    }

    @Override
    public void onTrimMemory(int level)
    {
        Log.d(TAG, "onTrimMemory("+level+")");
    }

    public void onLowMemory()
    {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        MeshClientApplication.singleton.stoppedVpnService();
    }
}
