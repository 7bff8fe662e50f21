/*
 * Checks the device's Android version and validates user-entered names and email addresses.
 */
package com.talvivel.android.helpers;

import android.os.Build;
import android.util.Patterns;

public class Utils {
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isValidName(String name) {
		// Null, empty and whitespace-only names are all invalid.
		return name != null && name.trim().length() > 0;
	}

	public static boolean isValidEmail(String email) {
		// Null is rejected before the pattern runs.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
