package com.ai.osmos.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.ai.osmos.internal.DeviceTypeHolder

/**
 * Android creates this provider (declared in the SDK's manifest) when the app's process starts. It
 * hands the SDK the application Context: the device type and advertising-id lookup start, and
 * registerEvent() gets a Context for its event queue. It serves no data.
 */
class SdkInitProvider : ContentProvider() {
    internal companion object {
        @Volatile
        var appContext: Context? = null
    }

    override fun onCreate(): Boolean {
        val app = context?.applicationContext ?: return false
        appContext = app
        DeviceTypeHolder.initialize(app)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
