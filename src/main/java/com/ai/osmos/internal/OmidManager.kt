/*
 * Holds process-wide OMID state: an activation flag, a partner, and the measurement script, which
 * is read lazily from a raw resource.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.R
import com.iab.omid.library.osmosai.adsession.Partner
import java.io.IOException

object OmidManager {
    @JvmField
    var omidActivated = false
    @JvmField
    var partner: Partner? = null
    @JvmField
    var omidScript: String? = null

    /**
     * Synchronized so the resource is read at most once. Later calls return the cached text, and
     * an IOException becomes an UnsupportedOperationException.
     */
    @Synchronized
    fun loadOmidScript(context: Context): String {
        if (omidScript == null) {
            val resources = context.resources
            try {
                omidScript = resources.openRawResource(R.raw.omsdk_v1).use { stream ->
                    val buffer = ByteArray(stream.available())
                    val bytesRead = stream.read(buffer)
                    String(buffer, 0, bytesRead, charset("UTF-8"))
                }
            } catch (e: IOException) {
                throw UnsupportedOperationException("Yikes, omid resource not found", e)
            }
        }
        return omidScript!!
    }

}
