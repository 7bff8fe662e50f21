/*
 * Supplies the NDEF message that Android Beam pushes to a nearby device. The constructor registers
 * this object as the activity's push callback only when the device has an NFC adapter; otherwise
 * nothing is registered. On each push, createNdefMessage gathers this device's Bluetooth name,
 * Bluetooth address and channel, and Wi-Fi Direct address into one JSON object. It wraps the JSON
 * in a custom MIME record and adds an application record naming this package.
 */
package com.elrora.android.MeshClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(14)
public class NfcCreator implements NfcAdapter.CreateNdefMessageCallback
{
    NfcAdapter mNfcAdapter;
    private static final String TAG = "NfcCreator";

    NfcCreator(Activity a)
    {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(a);
        if (mNfcAdapter != null)
        {
            mNfcAdapter.setNdefPushMessageCallback(this, a);
        }
    }

    /**
     * Creates a custom MIME type encapsulated in an NDEF record
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload)
    {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        // A MIME record carries the MIME type in its type field and uses an empty id.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent ev)
    {
        Log.d(TAG, "createNdefMessage " + ev);
        JSONObject json = new JSONObject();
        try
        {
            // A JSON failure in one section is reported, and the message is still sent with the
            // remaining sections.
            json.put("name", Bluetooth.getName());
        }
        catch (JSONException e)
        {
            ErrorReporter.r(TAG, "createNdefMessage name", e);
        }
        String address = Bluetooth.getAddress();
        // A null or empty address leaves out the whole bluetooth object, so receivers must treat
        // that key as optional.
        if (address != null && address.length() != 0)
        {
            try
            {
                JSONObject bluetooth = new JSONObject();
                bluetooth.put("mac", address);
                bluetooth.put("channel", Bluetooth.sChannel);
                json.put("bluetooth", bluetooth);
            }
            catch (JSONException e)
            {
                ErrorReporter.r(TAG, "createNdefMessage bluetooth", e);
            }
        }
        if (MeshClientApplication.singleton.mWifiP2pListener != null)
        {
            // Service discovery starts as a side effect of every push, even when no Wi-Fi Direct
            // device address is known yet.
            MeshClientApplication.singleton.mWifiP2pListener.discoverServices();
            if (MeshClientApplication.singleton.mWifiP2pListener.mThisDevice != null)
            {
                try
                {
                    JSONObject wifiDirect = new JSONObject();
                    wifiDirect.put("mac", MeshClientApplication.singleton.mWifiP2pListener.mThisDevice.deviceAddress);
                    json.put("wifi_direct", wifiDirect);
                }
                catch (JSONException e)
                {
                    ErrorReporter.r(TAG, "createNdefMessage wifi_direct", e);
                }
            }
        }
        String jsonString = json.toString();
        Log.d(TAG, "set ndef: " + jsonString);
        NdefRecord outRecord = createMimeRecord("application/com.elrora.nfc", jsonString.getBytes());
        // The application record makes the receiving device deliver the message to this package's
        // app.
        return new NdefMessage(new NdefRecord[] { outRecord,
                NdefRecord.createApplicationRecord("com.elrora.android.MeshClient") });
    }

    public static final byte[] RTD_ANDROID_APP = "android.com:pkg".getBytes();

}
