/*
 * Holds process-wide device info. initialize classifies the screen as TABLET or MOBILE and starts
 * loading the advertising id on the IO dispatcher in its own scope. awaitAdvertisingId then
 * suspends until that load finishes, falling back to cachedAdvertisingId.
 */
package com.ai.osmos.internal

import android.content.Context
import android.content.res.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal object DeviceTypeHolder {
    @Volatile
    var deviceType: String = "MOBILE"
        private set

    @Volatile
    var cachedAdvertisingId: String? = null
    private var pendingAdIdLoad: Deferred<String?>? = null

    @JvmStatic
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        val layoutSize = appContext.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK
        // LARGE and XLARGE size classes both compare at or above SCREENLAYOUT_SIZE_LARGE, so both
        // give TABLET.
        deviceType = if (layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) "TABLET" else "MOBILE"
        // Each call starts a new load and replaces the pending one.
        pendingAdIdLoad = CoroutineScope(Dispatchers.IO).async { fetchAdId(appContext) }
    }

    suspend fun awaitAdvertisingId(): String? {
        // Falls back to cachedAdvertisingId before initialize has run, or when the async load
        // produced null.
        val load = pendingAdIdLoad ?: return cachedAdvertisingId
        return load.await() ?: cachedAdvertisingId
    }
}
