/*
 * Static entry points that forward each call to the shared TalvivelService instance and add no
 * logic of their own.
 */
package com.talvivel.android;

import com.talvivel.android.interfaces.GetUrlCallback;

public class TalvivelAdvanced {
    public static void getUrl(GetUrlCallback callback) {
        TalvivelService.getInstance().getUrl(callback);
    }

    public static void trackInvites(int count, String channel) {
        // Always passes true as the third argument, so callers here cannot choose that flag.
        TalvivelService.getInstance().trackInvites(count, channel, true);
    }

    public static void trackInviteActivityShown() {
        TalvivelService.getInstance().trackInviteActivityShown();
    }
}
