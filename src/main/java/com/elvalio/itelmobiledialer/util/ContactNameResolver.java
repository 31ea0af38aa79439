package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Finds the phone contact that a number belongs to.
 */
public final class ContactNameResolver {

    /**
     * Returns the display name of the contact with this number, or null when there is none.
     */
    public static String getContactName(Context context, String phoneNumber) {
        // The number is URI-encoded because the lookup matches on the last path segment;
        // characters such as '#' or '/' would otherwise break the path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        // query can return null, which is treated as no contact.
        if (cursor == null)
            return null;
        try {
            // When several contacts share the number, only the first match is used.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
