/*
 * Builds an OMID ad session from a response's verification scripts and registers it in the shared
 * session cache. The steps run in a fixed order: reject an empty script list, activate the OMID
 * SDK once per process, and turn the scripts into OMIDConfig objects. Only configs whose
 * validate() returns no errors are kept. The code then creates the AdSession, wraps it with the
 * uclid and caches it. Each failure path returns null.
 */
package com.ai.osmos.internal

import android.content.Context
import com.iab.omid.library.osmosai.Omid
import com.iab.omid.library.osmosai.adsession.CreativeType
import java.net.MalformedURLException

internal object OmidSessionFactory {

    /**
     * Returns a cached session wrapper, or null when scripts are missing, OMID cannot start, no
     * config validates, uclid is null, or creation throws.
     */
    fun createSession(
        context: Context,
        creativeType: CreativeType,
        uclid: String?,
        verificationScripts: List<VerificationScript>?
    ): AdSessionWrapper? {

        // Handle missing verification script
        if (verificationScripts.isNullOrEmpty()) {
            val errorMessage = "Cannot register Session. Verification Script is not present in Response"
            ApiErrorException("ERROR_MISSING_VERIFICATION_SCRIPT", errorMessage, null)
            return null
        }

        try {
            // Initialize OMID SDK if not already activated
            if (!OmidManager.omidActivated && !Omid.isActive()) {
                Omid.activate(context.applicationContext)
                OmidManager.omidActivated = true
            }
        } catch (e: Exception) {
            OmidManager.omidActivated = false
            val errorMessage = "Failed to initialize OMID - cannot create session"
            ApiErrorException("ERROR_OMID_INITIALIZATION_FAILED", errorMessage, null)
            return null
        }

        // Convert verification scripts to OMID config
        val omidConfigs = verificationScripts.map { script ->
            OMIDConfig(script.vendorKey, script.url, script.parameters)
        }

        // Validate OMID configurations
        val validConfigs = omidConfigs.filter { it.validate().isEmpty() }
        if (validConfigs.isEmpty()) {
            // Errors are collected from every config and deduplicated, so a message that several
            // scripts produce appears once in the joined text.
            val errors = omidConfigs.flatMap { it.validate() }.distinct()
            val errorMessage = "No valid OMID configuration found. Errors: ${errors.joinToString(", ")}"
            ApiErrorException("ERROR_INVALID_CONFIGURATION", errorMessage, null)
            return null
        }

        try {
            // Create OMID AdSession
            val adSession = AdSessionFactory.createAdSession(
                context,
                creativeType,
                validConfigs,
            )

            // The uclid is checked only after the AdSession is created. With a null uclid, that
            // session is neither wrapped nor cached.
            if (uclid != null) {
                val session = AdSessionWrapper(adSession, uclid)
                OmidSessionCache.instance.addSession(session)
                return session
            }
            val errorMessage = "UCLID is required for creating OMID session"
            ApiErrorException("ERROR_INVALID_CONFIGURATION", errorMessage, null)
        } catch (e: MalformedURLException) {
            val errorMessage = "Invalid OMID configuration URL: ${e.message}"
            ApiErrorException("ERROR_INVALID_CONFIGURATION", errorMessage, e)
        } catch (e: Exception) {
            val errorMessage = ExceptionMessages.appendExceptionMessage(
                e,
                StringBuilder("Unexpected error creating OMID session: "),
            )
            ApiErrorException("ERROR_UNKNOWN", errorMessage, e)
        }
        return null
    }
}
