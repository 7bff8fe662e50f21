/*
 * Single broadcast receiver that dispatches on the intent action to the MeshClientApplication
 * singleton, the Bluetooth helper or the native library. It relies on the singleton already being
 * set. Battery broadcasts update the static charge fields and call batteryOkay or batteryLow.
 * Bluetooth device broadcasts insert peers directly into the native layer. Installing Firefox
 * within a day of a stored timestamp opens the app's activity, and install referrers are passed to
 * the app and forwarded to the Analytics receiver.
 */
package com.elrora.android.MeshClient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class MeshClientReceiver extends BroadcastReceiver
{
    public static final String TAG = "MeshClientReceiver";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;


    @Override
    public void onReceive(Context context, android.content.Intent intent)
    {
        String action = intent.getAction();
        MeshClientApplication app = MeshClientApplication.singleton;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (action.equals(MeshClientApplication.INITIALIZE)){
            app.initialize();
        }else if (action.equals(MeshClientApplication.CONNECT)){
            String mac = intent.getStringExtra("mac");
            // A missing port gives 0, connectable gives false and timeout gives 0.
            int port = intent.getIntExtra("port", 0);
            boolean connectable = intent.getBooleanExtra("connectable", false);
            double timeout = intent.getDoubleExtra("timeout", 0);
            Bluetooth.connect(mac, port, connectable, timeout);

        }else if (action.equals(Intent.ACTION_BATTERY_CHANGED))
        {

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, as well as one that is actively charging.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            MeshClientApplication.charging = charging;

            int lvl    = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Gives a fraction, not a percent: level 45 on scale 100 gives 0.45.
            float pct = (float)lvl/scale;
            MeshClientApplication.batteryPct = pct;

            // Android reports this value in tenths of a degree Celsius.
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            MeshClientApplication.lastTemperature = temp;

            // pct is a fraction of the full charge
            if (charging && pct > 0.5f)
            {
                app.batteryOkay();
            }
            else if (!charging && pct < 0.2f)
            {
                app.batteryLow();
            }
        }
        else if (action.equals(Intent.ACTION_BATTERY_LOW))
        {
            app.batteryLow();
        }
        else if (action.equals(Intent.ACTION_BATTERY_OKAY))
        {
            app.batteryOkay();
        }
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            app.onConnectivityChange();
        }
        else if (action.equals(MeshClientApplication.PEER_LIST))
        {
            // The peer list arrives as a JSON string under the "json_str" extra.
            String s = intent.getStringExtra("json_str");
            app.onPeerList(s);
        }
        else if (action.equals(MeshClientApplication.STATS))
        {
            // Missing counters default to 0.
            long peer_bytes_down = intent.getLongExtra("peer_bytes_down", 0);
            long peer_bytes_up = intent.getLongExtra("peer_bytes_up", 0);
            long bytes_credit = intent.getLongExtra("bytes_credit", 0);
            app.onStats(peer_bytes_down, peer_bytes_up, bytes_credit);
        }
        else if (action.equals(MeshClientApplication.WAKEUP))
        {
            app.onWakeup();
        }
        else if (action.equals(MeshClientApplication.UPDATE_CHECK)){
            app.checkForUpdate();
        }else if (action.equals(MeshClientApplication.UPDATE_NOTIFY)){
            app.notifyUpdate();
        }
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // nothing to do
        }

        else if (action.equals(MeshClientApplication.RATING_NOTIFICATION_CLICKED))
        {
            // Records the click first, then opens the Google Play listing.
            app.clickedRatingNotification();
            app.startGooglePlayMeshClient();
        }
        else if (action.equals(Intent.ACTION_PACKAGE_ADDED))
        {
            // The data string has the form "package:<name>", so contains() matches either Firefox
            // package.
            if (intent.getDataString().contains(MeshClient.FIREFOX_PACKAGE) || intent.getDataString().contains(MeshClient.FIREFOX_BETA_PACKAGE)) {
                long currentTime = System.currentTimeMillis();
                long time = prefs.getLong("start_on_firefox_install", 0);

                // The key defaults to 0, which makes the difference huge, so nothing happens
                // unless a timestamp was stored. Example: a timestamp stored 23 hours earlier is
                // under one day, so the key is cleared and the activity starts.
                if ((currentTime - time) < DAY_IN_MILLIS) {
                  //if check time < 1 DAY declared
                  prefs.edit().remove("start_on_firefox_install").commit();

                  context.startActivity(MeshClientApplication.intentToStartActivity(context));
                }
            }
        }
        else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // A missing state defaults to STATE_ON and is treated as an enable.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            // Only ON and TURNING_OFF are handled; TURNING_ON and OFF are ignored.
            switch (state)
            {
                case BluetoothAdapter.STATE_ON:
                    app.onBluetoothEnable();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    app.onBluetoothDisable();
                    break;
            }
        }
        else if (action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED))
        {
            String name = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
            // An empty name is replaced too, not only a null one.
            if (name == null || name.length() == 0)
            	name = Bluetooth.getName(); // fall back when the broadcast carries no name
            MeshClientNative.setName(name);
        }
        else if (action.equals(BluetoothDevice.ACTION_FOUND) ||
                action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED) ||
                action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d(TAG, action + " " + device);
            // The same arguments apply to all three actions: port 0, destructive true, paired
            // false, connectable false.
            MeshClientNative.insertPeer(device.getAddress(), 0, true, false, false);
        }
        else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            app.scanResults();
        }
        else if (action.equals(Intent.ACTION_SCREEN_ON))
        {
            app.onScreenOn();
        }
        else if (action.equals(Intent.ACTION_SCREEN_OFF))
        {
            app.onScreenOff();
        }
        else if (action.equals("com.android.vending.INSTALL_REFERRER")) {
            // pass the referrer parameter to the app
            app.getReferrer(intent.getStringExtra("referrer"));
            // forward the intent to the Google Analytics receiver
            new CampaignTrackingReceiver().onReceive(app, intent);
        }
    }
}
