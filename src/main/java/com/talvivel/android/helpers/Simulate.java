package com.talvivel.android.helpers;

import com.talvivel.android.Constants;
import com.talvivel.android.TalvivelService;

/**
 * Switches kept in the SIMULATE preferences, to try the SDK's paths for users the device lacks.
 */
public class Simulate {
	public static boolean getHasUserAccount() {
		return TalvivelService.getInstance().getContext()
				.getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_SIMULATE, 0)
				.getBoolean(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_SIMULATE_HAS_USER_ACCOUNT, true);
	}
}
