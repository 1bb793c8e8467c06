/*
 * Reads one value from a settings content provider: it queries the support-id path, checks that
 * the first row's key column matches that name, and returns the value column; otherwise it returns
 * "Unknown".
 */
package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class BoardConfiguration {

    private static final Uri SUPPORT_ID_URI = Uri.withAppendedPath(
            Uri.parse("content://com.android.providers.smartsettings"),
            "supprot_id");

    public static String getHashedBuildNumber(Context context) {
        // Fallback returned when no matching row is read.
        String id = "Unknown";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                SUPPORT_ID_URI, null, null, null, null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Only the first row is examined; any later rows are ignored.
                cursor.moveToFirst();

                // The provider returns rows as (key, value) pairs
                if ("supprot_id".equals(cursor.getString(0))) {
                    id = cursor.getString(1);
                }
            }
        } catch (IllegalArgumentException iae) {
            // A provider rejecting the URI lands here, and the fallback stays.
            Log.e("BoardConfiguration", "Couldn't query uri: " + SUPPORT_ID_URI);
        } finally {
            // Closing in finally releases the cursor even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }
}
