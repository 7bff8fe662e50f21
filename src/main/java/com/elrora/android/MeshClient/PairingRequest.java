/*
 * Receives Bluetooth pairing-request broadcasts and only logs them. It reads the pairing variant
 * and the remote device and writes both to the log; the pairing itself is neither confirmed nor
 * cancelled here.
 */
package com.elrora.android.MeshClient;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PairingRequest extends BroadcastReceiver
{
    private static final String TAG = "PairingRequest";

    /**
     * These are the values the pairing-variant extra can take. onReceive only logs the number and
     * never compares it with these constants.
     */
    public static final int PAIRING_VARIANT_PIN = 0;
    public static final int PAIRING_VARIANT_PASSKEY = 1;
    public static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;
    public static final int PAIRING_VARIANT_CONSENT = 3;
    public static final int PAIRING_VARIANT_DISPLAY_PASSKEY = 4;

    public PairingRequest()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "PairingRequest! " + intent);
        if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST"))
        {
            Log.d(TAG, "Got action!");
            // Integer.MIN_VALUE marks an intent that has no variant extra, because it matches none
            // of the constants above.
            int type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);

            Log.d(TAG, "Intent type: " + type);

            try
            {
                BluetoothDevice device = intent
                        .getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Log.d(TAG, "Device: " + device);
            }
            catch (SecurityException e)
            {
                Log.d(TAG, "", e);
            }
            catch (IllegalArgumentException e)
            {
                Log.d(TAG, "", e);
            }
        }
    }

}
