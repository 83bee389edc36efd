package com.ai.osmos.internal

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.concurrent.CancellationException

/**
 * Reads the advertising ID, returning null when ad tracking is limited,
 * the ID is missing or zeroed, or Google Play Services is unavailable.
 */
internal class AdvertisingIdFetcher(
    private val context: Context,
) {
    fun fetch(): String? {
        return try {
            // This call blocks on Play Services, so fetch must not run on the main thread.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (info.isLimitAdTrackingEnabled) return null
            val adId = info.id
            if (adId.isNullOrEmpty() || adId == "00000000-0000-0000-0000-000000000000") null else adId
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being logged as missing Play
            // Services.
            throw e
        } catch (e: Exception) {
            Log.e("OSMOS_SDK", "[ERROR_GMS_PLAY_SERVICES_UNAVAILABLE] Google Play Services is not available on this device. Advertising ID will not be collected. — ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
