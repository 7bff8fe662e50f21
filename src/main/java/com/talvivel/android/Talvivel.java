/*
 * Static facade for the SDK: key setup and the invite activity class are forwarded to the
 * TalvivelService singleton, while the user name and email are read and written on the Configs
 * singleton.
 */
package com.talvivel.android;

import android.content.Context;

import com.talvivel.android.helpers.Configs;
import com.talvivel.android.interfaces.GetMetaDataCallback;

public class Talvivel {

	
	/**
	 * These are public mutable statics, so any caller can change logging and the timeouts for the
	 * whole process.
	 */
	public static boolean TALVIVEL_ENABLE_LOGGING = true;
	public static int TALVIVEL_CONNECTION_TIMEOUT = 3000;
	public static int TALVIVEL_SOCKET_TIMEOUT = 5000;
	
	public static void setAppKeyAndSecretKey(Context context, String appKey, String secretKey){
		// Passes a null callback to the same service method that the four-argument overload calls.
		TalvivelService.getInstance().setAppKeyAndSecretKey(context, appKey, secretKey, null);
	}
	
	public static void setAppKeyAndSecretKey(Context context, String appKey, String secretKey, GetMetaDataCallback getMetaDataCallback){
		TalvivelService.getInstance().setAppKeyAndSecretKey(context, appKey, secretKey, getMetaDataCallback);
	}

	
	public static Class<?> getInviteActivityClass(){
		return TalvivelService.getInstance().getInviteActivityClass();
	}
	
	//Talvivel user account related APIs
	
	/**
	 * Set user email.
	 * @param email
	 */
	public static void setUserEmail(String email){
		// User details live in the Configs singleton, not in TalvivelService.
		Configs.getInstance().setUserEmail(email);
	}
	
	public static void setUserName(String name){
		Configs.getInstance().setUserName(name);
	}
	
	public static String getUserEmail(){
		return Configs.getInstance().getUserEmail();
	}
	
	public static String getUserName(){
		return Configs.getInstance().getUserName();
	}
	
}
