/*
 * Started service with no binding that reports its creation and destruction to the
 * MeshClientApplication singleton. On request it can move into the foreground with the
 * application's service notification.
 */
package com.elrora.android.MeshClient;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MeshClientService extends Service
{
    private static final String TAG = "MeshClientService";

    /**
     * Returning null means no client can bind.
     */
    public IBinder onBind(Intent intent) 
    {
        return null;
    }
    
    @Override
    public void onCreate() 
    {
        Log.d(TAG, "onCreate");
        MeshClientApplication.singleton.serviceCreated(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Log.d(TAG, "onStartCommand " + startId + ": " + intent);
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which is only logged here.
        return START_STICKY;
    }

    public void onLowMemory()
    {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onDestroy() 
    {
        Log.d(TAG, "onDestroy");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        MeshClientApplication.singleton.serviceStopped();
    }
    
    /**
     * Uses the fixed id SERVICE_NOTIFICATION, so repeated calls replace the same notification.
     */
    public void startForeground()
    {
        Notification n = MeshClientApplication.singleton.createServiceNotification();
        startForeground(MeshClientApplication.SERVICE_NOTIFICATION, n);
    }
}
