/*
 * Runs one banner-ad flow end to end as a Robolectric test, or from main through JUnitCore. run()
 * starts a StandInAdServer, points the SDK's three hosts at it, fetches a banner, renders it into
 * an activity's layout, and then registers a view-product event. Between these steps, waitFor
 * pumps the main looper so the SDK's posted work and the server's replies can land. Progress goes
 * to stdout, and the finally block shuts down both the SDK and the server whether the run passes
 * or fails.
 */
package example

import adserver.StandInAdServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.core.SdkInitProvider
import com.ai.osmos.internal.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * A host app's use of the SDK, run under Robolectric (the Android host here) against the stand-in ad server:
 * build the global instance, fetch a banner ad, show it in the activity's layout, register one event.
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample {

    @Test
    fun run() {
        // Android creates the SDK's provider (SdkInitProvider) when the app's process starts; Robolectric leaves it to us.
        Robolectric.setupContentProvider(SdkInitProvider::class.java)
        // The server starts first because every SDK host below is set to its host().
        val server = StandInAdServer.start()
        try {
            OsmosSDK.clientId("10001")
                .displayAdsHost(server.host())
                .productAdsHost(server.host())
                .eventTrackingHost(server.host())
                .buildGlobalInstance()
            // globalInstance() reads the instance that buildGlobalInstance() just made, so these
            // two calls must stay in this order.
            val sdk = OsmosSDK.globalInstance()
            // Every call below shares this callback, and it only prints, so an SDK failure shows
            // up later as a thrown error or as a waitFor that runs out.
            val errors = object : ErrorCallback {
                override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
                    println("SDK error: $errorCode $errorMessage")
                }
            }

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            activity.setContentView(layout)

            // fetchBannerAdsWithAu is suspend, so runBlocking waits for it; a null result throws
            // and fails the run.
            val ad = runBlocking {
                sdk.adRenderer().fetchBannerAdsWithAu("user-42", "HOME", "banner_home_top", errorCallback = errors)
            } ?: error("no ad came back")
            val creative = ad["ad"] as AdConfig
            println("Fetched ad: type=${creative.type} creative=${creative.name}")

            val view = sdk.bannerAdView().showAd(
                activity, ad, BannerAdSettings(width = 320, height = 50, adLabelText = "Ad", errorCallback = errors)
            ) ?: error("the banner view could not be made")
            // Only the load listener sets this, so a view that is not a BannerAdViewInterface
            // never sets it.
            var shown: Map<String, Any>? = null
            (view as? BannerAdViewInterface)?.setViewLoadListener { adData, _ -> shown = adData }
            layout.addView(view)
            // Waits for both the load callback and at least one /events request; waitFor gives up
            // silently after 10 seconds and the run carries on.
            waitFor { shown != null && server.received("/events").isNotEmpty() }
            println("Banner view: ${view.javaClass.simpleName} ${view.width}x${view.height}px, " +
                "showing uclid=${shown?.get("uclid")} image=${findImage(view)}")

            // Also a suspend call; the wait on the next line looks for an /events body containing
            // "viewproduct" and for any /tp/ request.
            runBlocking { sdk.registerEvent().registerViewProductEvent("user-42", "SKU-1", 99.0f, "S-1", errorCallback = errors) }
            waitFor { server.received("/events").any { it.body.contains("viewproduct") } && server.received("/tp/").isNotEmpty() }
            println("Events the stand-in ad server recorded:")
            (server.received("/aclick") + server.received("/events") + server.received("/tp/"))
                .forEach { println("  $it") }
        } finally {
            OsmosSDK.shutdown()
            server.close()
        }
    }

    /**
     * Searches depth-first and the first ImageView found decides. For example, a group holding a
     * TextView and then an ImageView with a drawable gives "loaded", and a tree with no ImageView
     * gives "none".
     */
    private fun findImage(view: View): String {
        if (view is android.widget.ImageView) return if (view.drawable != null) "loaded" else "empty"
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findImage(view.getChildAt(i)).let { if (it != "none") return it }
        }
        return "none"
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Under Robolectric, tasks queued on the main looper wait until it is idled, so this
            // runs them; the sleep then gives background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        /** Runs the example through Robolectric's runner; exits non-zero if it failed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(BannerExample::class.java)
            result.failures.forEach { println("Example failed: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
