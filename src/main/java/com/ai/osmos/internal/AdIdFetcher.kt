package com.ai.osmos.internal

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null unless the app declares the AD_ID permission and the ads-identifier library is on
 * the classpath; every result, null included, is written to DeviceTypeHolder.cachedAdvertisingId.
 */
internal suspend fun fetchAdId(context: Context): String? {
    val hasAdIdPermission = try {
        context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            ?.contains("com.google.android.gms.permission.AD_ID") == true
    } catch (e: Exception) {
        // A failed package lookup counts as not declared, so no ID is requested.
        false
    }

    val adId: String? = if (!hasAdIdPermission) null
    else {
        // Probing by name first means a missing dependency is logged and yields null instead of a
        // class-loading failure in the IO block.
        val gmsClassFound = try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            true
        } catch (e: Throwable) {
            Log.e(
                "OSMOS_SDK",
                "[ERROR_GMS_DEPENDENCY_MISSING] Google Play Services " +
                    "(com.google.android.gms:play-services-ads-identifier) is missing. " +
                    "Add it to your app's dependencies or set shareAdvertisingId(false) to " +
                    "suppress this warning."
            )
            false
        }

        if (gmsClassFound) {
            // getAdvertisingIdInfo blocks and must not run on the main thread. AdvertisingIdFetcher
            // also drops a limited or zeroed id and logs a Play Services failure as null.
            withContext(Dispatchers.IO) {
                AdvertisingIdFetcher(context).fetch()
            }
        } else {
            null
        }
    }

    DeviceTypeHolder.cachedAdvertisingId = adId
    return adId
}
