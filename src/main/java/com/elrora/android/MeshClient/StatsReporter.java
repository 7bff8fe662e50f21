package com.elrora.android.MeshClient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the device statistics string that updateOSStats hands to the native layer.
 */
class StatsReporter {
	private static final String TAG = "StatsReporter";

	public static void updateOSStats(){
		MeshClientNative.setOSStats(getStats());
	}

	public static void statAdd(List<BasicNameValuePair> params, String key, Object val){
		// A null value is sent as an empty string so its key still appears. Any other value goes
		// through toString, so booleans become "true" or "false".
		params.add(new BasicNameValuePair(key, (val==null?"":val).toString()));
	}

	public static String getStats() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeshClientApplication.singleton.getApplicationContext());
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		ContentResolver cr = MeshClientApplication.singleton.getContentResolver();
		String aid = null;
		try{
			aid = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
		}catch(NullPointerException e){
			ErrorReporter.r(TAG, "getStats android id", e);
		}
		if(aid != null)
			statAdd(params, "aid", aid);
		String uuid = "";
		// Each id is appended twice. For example, a 16-character ANDROID_ID with no readable
		// serial gives exactly 32 characters.
		for(int i = 0; i < 2; i++){
			// repeat the ids so the result can reach the 32 characters of a UUID
			if(aid != null)
				uuid += aid;
			try {
				// If the serial can't be read, uuid keeps only the ANDROID_ID parts.
				uuid += Reflect.get(android.os.Build.class, "SERIAL");
			}catch(NoSuchFieldError e){
			}catch(IllegalArgumentException e){
			}catch(NoSuchFieldException e){
			}catch(IllegalAccessException e){
			}
		}
		// Below 32 characters, a random UUID is kept under the "uuid" key and reused on later
		// calls instead of the device ids.
		if(uuid.length() < 32){
			uuid = MeshClientApplication.singleton.mPrefs.getString("uuid", UUID.randomUUID().toString());
			MeshClientApplication.singleton.mPrefs.putString("uuid", uuid);
		}else{
			// format UUID properly
			uuid = uuid.substring(0, 8) + "-"
					+ uuid.substring(8, 12) + "-"
					+ uuid.substring(12, 16) + "-"
					+ uuid.substring(16, 20) + "-"
					+ uuid.substring(20, 32);
		}
		// Locale.US keeps the upper-casing independent of the device's language setting.
		statAdd(params, "uuid", uuid.toUpperCase(Locale.US));

		statAdd(params, "aver", android.os.Build.VERSION.RELEASE);
		statAdd(params, "asdk", android.os.Build.VERSION.SDK_INT);
		statAdd(params, "mdl", android.os.Build.MODEL);
		statAdd(params, "mfr", android.os.Build.MANUFACTURER);
		statAdd(params, "mno", ((TelephonyManager) MeshClientApplication.singleton.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
		statAdd(params, "c2dm", prefs.getBoolean("c2dm_registered", false));
		statAdd(params, "ver",  MeshClientApplication.singleton.getVersionNumber());
		statAdd(params, "ffox", MeshClientApplication.singleton.isPackageInstalled(MeshClient.FIREFOX_PACKAGE));
		statAdd(params, "twtr", MeshClientApplication.singleton.isPackageInstalled("com.twitter.android"));
		statAdd(params, "fb"  , MeshClientApplication.singleton.isPackageInstalled("com.facebook.katana"));
		statAdd(params, "lin" , MeshClientApplication.singleton.isPackageInstalled("com.linkedin.android"));
		try {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(MeshClientApplication.singleton).getAccounts();
			String eml = null;
			for (Account account : accounts) {
				// Only names that match the email pattern count. The first match wins unless a
				// later one has the "com.google" account type, and then the last such account
				// wins.
				if (emailPattern.matcher(account.name).matches() && (eml == null || "com.google".equals(account.type))) {
					eml = account.name;
				}
			}
			statAdd(params, "eml", eml);
		}catch(Exception e){
			// Any failure here leaves out the "eml" key entirely.
			ErrorReporter.r(TAG, "get account id", e);
		}

		try{
			statAdd(params, "ertm", Reflect.get(android.bluetooth.BluetoothSocket.class, "TYPE_EL2CAP"));
		}catch(Exception e){
			// This is false whenever the field can't be read.
			statAdd(params, "ertm", false);
		}

		String[] known = {
			"com.samsung.android.sdk.bt",
			"com.samsung.ble.sdk",
			"com.broadcom.bt.le",
			"com.htc.android.bluetooth.le",
			"com.csr.bluetooth.BluetoothExt",
			"android.server.BluetoothGattService",
			"com.samsung.bluetoothle.BluetoothLEClientProfile",
			"com.motorola.bluetooth.ble",
		};
		String[] libs = MeshClientApplication.singleton.getPackageManager().getSystemSharedLibraryNames();
		boolean btle = false;
		for(String lib: libs){
			for(String knownLib: known){
				// One match with a known shared library name is enough, and both loops stop there.
				if(lib.equals(knownLib)){
					btle = true;
					break;
				}
			}
			if(btle)
				break;
		}
		if(MeshClientApplication.singleton.isBTLESupported())
			btle = true;
		statAdd(params, "btle", btle);
		try{
			statAdd(params, "side", Settings.Secure.getInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS));
		}catch(Settings.SettingNotFoundException e){

		}
		statAdd(params, "temp", MeshClientApplication.lastTemperature);
		statAdd(params, "phon", MeshClientApplication.singleton.isPhone());
		statAdd(params, "wfdr", MeshClientApplication.singleton.isWifiDirectSupported());
		statAdd(params, "rfr", MeshClientApplication.singleton.mPrefs.getString("utm_source", null));
		statAdd(params, "fbid", MeshClientApplication.singleton.mPrefs.getString("facebook_id", null));
		statAdd(params, "fbm", MeshClientApplication.singleton.mPrefs.getString("facebook_metrics", null));
		// The leading "&" lets this be appended to an existing query. Values are URL-encoded as
		// UTF-8.
		return "&os=android&" + URLEncodedUtils.format(params, "utf-8");
	}
}
