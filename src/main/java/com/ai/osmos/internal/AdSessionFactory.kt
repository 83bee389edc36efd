/*
 * Builds an Open Measurement (OMID) ad session for a natively owned creative. The creative type
 * decides the impression type and who owns media events. One Partner is created lazily and kept on
 * OmidManager for every later session, and the OMID script comes from OmidManager.loadOmidScript.
 * Each OMIDConfig becomes one verification script resource, and the session is created with no
 * content URL or custom reference data.
 */
package com.ai.osmos.internal

import android.content.Context
import com.iab.omid.library.osmosai.adsession.AdSession
import com.iab.omid.library.osmosai.adsession.AdSessionConfiguration
import com.iab.omid.library.osmosai.adsession.AdSessionContext
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.ImpressionType
import com.iab.omid.library.osmosai.adsession.Owner
import com.iab.omid.library.osmosai.adsession.Partner
import com.iab.omid.library.osmosai.adsession.VerificationScriptResource
import java.net.URL

internal object AdSessionFactory {
    fun createAdSession(
        context: Context,
        creativeType: CreativeType,
        config: List<OMIDConfig>
    ): AdSession {
        val partnerName = "ExamplePartner"
        val partnerVersion = "2.3.0"

        // Only AUDIO creatives count impressions as audible. For example, NATIVE_DISPLAY or VIDEO
        // gets VIEWABLE.
        val impressionType: ImpressionType =
            if (creativeType == CreativeType.AUDIO) ImpressionType.AUDIBLE else ImpressionType.VIEWABLE
        val owner: Owner = Owner.NATIVE

        // Display creatives, HTML or native, report no media events. All other types, such as
        // VIDEO or AUDIO, have media events owned natively.
        val mediaEvents: Owner =
            if (creativeType == CreativeType.HTML_DISPLAY || creativeType == CreativeType.NATIVE_DISPLAY)
                Owner.NONE
            else
                Owner.NATIVE
        val isolateVerificationScripts = false
        val adSessionConfiguration: AdSessionConfiguration =
            AdSessionConfiguration.createAdSessionConfiguration(
                creativeType, impressionType, owner, mediaEvents, isolateVerificationScripts
            )

        // The partner is created once and shared between sessions
        val partner: Partner = synchronized(OmidManager) {
            // The check and the creation run under the OmidManager lock, so concurrent callers end
            // up sharing one Partner. The non-null assertion below relies on the field being
            // filled inside this same lock.
            if (OmidManager.partner == null) {
                OmidManager.partner = Partner.createPartner(partnerName, partnerVersion)
            }
            OmidManager.partner!!
        }
        val omidJs = OmidManager.loadOmidScript(context)
        // The list is presized to the config count. An empty config produces a session with no
        // verification scripts.
        val verificationScriptResourceList = ArrayList<VerificationScriptResource>(config.size)
        // Add each verificationScriptResource in verificationScriptResourceList.
        for (omidConfig in config) {

            // verificationUrl is nullable, but URL throws MalformedURLException for null or
            // malformed text. That exception escapes and aborts the whole session creation.
            val vendorKey: String = omidConfig.vendorKey
            val verificationUrl: String? = omidConfig.verificationUrl
            val verificationParameters: String? = omidConfig.verificationParameters

            // Add omid verification resources using url and vendorKey
            verificationScriptResourceList.add(
                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    vendorKey,
                    URL(verificationUrl),
                    verificationParameters
                )
            )

        }
        val contentUrl: String? = null
        val customReferenceData: String? = null
        val adSessionContext: AdSessionContext =
            AdSessionContext.createNativeAdSessionContext(
                partner, omidJs,
                verificationScriptResourceList, contentUrl, customReferenceData
            )
        return AdSession.createAdSession(adSessionConfiguration, adSessionContext)
    }
}
