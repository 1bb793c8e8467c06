/*
 * Only a url/<service> query can give a row, taken from urls; other queries give an empty cursor,
 * and writes change nothing.
 */
package com.norletor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Stand-in for the display's region provider
 * (content://com.norletor.smartregion.data.RegionProvider): answers url/<service> with the URL
 * it was given for that service, in a "URL" column.
 */
class RegionProviderStandIn : ContentProvider() {
    val urls = mutableMapOf<String, String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("URL"))
        val segments = uri.pathSegments
        if (segments.size == 2 && segments[0] == "url") {
            urls[segments[1]]?.let { cursor.addRow(arrayOf(it)) }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.norletor.smartregion.data.RegionProvider"
    }
}
