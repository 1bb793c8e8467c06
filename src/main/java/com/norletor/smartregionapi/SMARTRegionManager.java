package com.norletor.smartregionapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * This class provides access to region-specific SMART service URLs
 * that are queried from the region content provider.
 */
public class SMARTRegionManager {
	private static String TAG = "SMARTRegionManager";
	
	/**
	 * Content URI of the region provider.
	 */
	static final Uri PROVIDER_URI = Uri.parse("content://com.norletor.smartregion.data.RegionProvider");

	protected Context appContext;
	
	/**
	 * Constructor.
	 * @param context The context for this application.
	 */
	public SMARTRegionManager(Context context) {
		// Application context, so a long-lived manager does not hold an Activity.
		appContext = context.getApplicationContext();
	}
	
	/**
	 * Returns the named column of the first row; null when there is no cursor, no row or no such
	 * column, or after a logged exception.
	 */
	static String querySingleValue(Context context, String path, String valName)
	{
		Cursor cursor = null;
		Uri fullUri = Uri.withAppendedPath(PROVIDER_URI, path);
		String value = null;

		try {
			cursor = context.getContentResolver().query(fullUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int valIndex = cursor.getColumnIndex(valName);
				// getColumnIndex returns -1 when the column is absent.
				if(valIndex > -1)
				{
					value = cursor.getString(valIndex);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		return value;
	}
	
	public String getURL(String serviceName)
	{
		String url = querySingleValue(appContext, "url/" + serviceName, "URL");
		// An empty result is only logged; the caller still gets null or "".
		if(TextUtils.isEmpty(url))
		{
			Log.w(TAG, "Empty URL was provided for " + serviceName);
		}
		return url;
	}
}
