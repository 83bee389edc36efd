package com.ai.osmos

import adserver.StandInAdServer
import android.os.Looper
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.core.SdkInitProvider
import com.iab.omid.library.osmosai.adsession.AdSession
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Starts the stand-in ad server for a test, and builds SDK instances whose three hosts point at it. */
class StandIn : ExternalResource() {
    lateinit var server: StandInAdServer

    override fun before() {
        server = StandInAdServer.start()
        AdSession.SESSIONS.clear()
        // Android creates the SDK's manifest provider when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(SdkInitProvider::class.java)
    }

    override fun after() {
        OsmosSDK.shutdown()
        server.close()
    }

    fun builder(): OsmosSDK.Companion.Builder = OsmosSDK.clientId("10001")
        .displayAdsHost(server.host()).productAdsHost(server.host()).eventTrackingHost(server.host())

    fun sdk(): OsmosSDK = builder().build()

    /** Runs the main looper and waits, until the condition holds or the time runs out. */
    fun await(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
