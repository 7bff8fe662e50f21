package com.talvivel.android.invites;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

/**
 * The query of the contacts list: every email and phone data row, sorted by name. ContactsHelper
 * and ContactsListFragment read the columns by position, so PROJECTION keeps this order.
 */
public interface ContactsQuery {
    Uri CONTENT_URI = Data.CONTENT_URI;

    // The fragment appends " AND <name> like ?" for a search, so this holds no parameters.
    String SELECTION = Data.MIMETYPE + " IN ('" + Email.CONTENT_ITEM_TYPE + "', '" + Phone.CONTENT_ITEM_TYPE + "')";

    String SORT_ORDER = Data.SORT_KEY_PRIMARY;

    String[] PROJECTION = {
            Data._ID,                  // 0
            Data.LOOKUP_KEY,           // 1
            Data.DISPLAY_NAME_PRIMARY, // 2
            Data.PHOTO_THUMBNAIL_URI,  // 3
            Data.MIMETYPE,             // 4
            Email.ADDRESS,             // 5
            Email.TYPE,                // 6
            Email.LABEL,               // 7
            Phone.NUMBER,              // 8
            Phone.TYPE,                // 9
            Phone.LABEL,               // 10
            Data.SORT_KEY_PRIMARY,     // 11: the AlphabetIndexer's column
    };
}
