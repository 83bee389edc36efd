/*
 * Checks what each registerEvent call sends without batching. Clicks go to the StandIn server's
 * /aclick path and funnel events each go to /events; the tests check the fields each carries, the
 * URL rules of registerAClickEvent, how purchase lists are joined, and what an ad view's tracker
 * sends and which third-party tracker URLs it calls. The queue and store singletons are cleared
 * before each test, so the SDK from standIn.sdk() starts with fresh ones. Requests are read right
 * after runBlocking returns. The one exception is the ad tracker test, which polls with await.
 */
package com.ai.osmos.tracking

import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.internal.TPElement
import com.ai.osmos.internal.EventBatchQueue
import com.ai.osmos.internal.MultiClientEventStorage
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.events.Product
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J6: the events a host app registers, as the stand-in received them. */
@RunWith(RobolectricTestRunner::class)
class TrackingEventsTest {
    /**
     * Gives the SDK, the server and await.
     */
    @get:Rule val standIn = StandIn()

    @Before
    fun freshQueue() {
        // The queue and the store are process-wide; each test is a new process.
        EventBatchQueue.instance = null
        MultiClientEventStorage.instance = null
    }

    /**
     * Maps each key to its value as text, or null when absent, so one assertEquals covers several
     * fields; for example 9.5f reads "9.5" and 3 reads "3".
     */
    private fun JSONObject.fields(vararg keys: String) = keys.associateWith { opt(it)?.toString() }

    @Test
    fun registeredEventsReachTheEventHost() {
        // standIn.sdk() has no batch mode, so each event is its own request.
        val events = standIn.sdk().registerEvent()
        runBlocking {
            // The URL's query parameters go into the click body decoded, so atag "t%201" is sent
            // as "t 1"; the extra parameter is passed on and cli_ubid is added.
            events.registerAClickEvent("u1", "https://shop.example/p?asvt=v1&atag=t%201&source=os&extra=x")
            events.registerAdClickEvent("u1", "uc1")
            events.registerViewProductEvent("u1", "sku1", 9.5f, "seller1")
            events.registerAdd2CartEvent("u1", "sku2", null, "seller2")
            events.registerPurchaseEvent("u1", 21.5f, "order1",
                listOf(Product("a", 10f, 1, "m1"), Product("b", 5.5f, 2, "m2")))
            events.registerAdImpressionEvent("u1", "uc2", 3)
            events.registerVideoProgressEvent("u1", "uc3", 4.5f, 10.5f)
            events.registerVideoActionEvent("u1", "uc4", 2.5f, VideoActionType.MUTE)
        }

        // The URL click and the ad click both go to /aclick, in that order.
        val clicks = standIn.server.received("/aclick").map { it.json() }
        assertEquals(2, clicks.size)
        assertEquals(mapOf("asvt" to "v1", "atag" to "t 1", "source" to "os", "extra" to "x", "cli_ubid" to "u1"),
            clicks[0].fields("asvt", "atag", "source", "extra", "cli_ubid"))
        assertEquals(mapOf("client_id" to "10001", "cli_ubid" to "u1", "uclid" to "uc1"),
            clicks[1].fields("client_id", "cli_ubid", "uclid"))
        // Only checks that event_time is present, since its value changes each run.
        assertTrue(clicks[1].has("event_time"))

        val sent = standIn.server.received("/events").map { it.json() }
        // The /events requests come in the order the events were registered, because each call
        // finishes before the next one starts.
        assertEquals(listOf("viewproduct", "funnel_add2cart", "funnel_salecomplete", "funnel_impression",
            "funnel_video_progress", "funnel_video_action"), sent.map { it.getString("event_name") })
        sent.forEach { assertEquals("10001", it.getString("client_id")); assertEquals("u1", it.getString("cli_ubid")) }
        // The viewed product got no quantity, yet "1" is sent.
        assertEquals(mapOf("sku_id" to "sku1", "product_prices" to "9.5", "seller_id" to "seller1", "product_quantities" to "1"),
            sent[0].fields("sku_id", "product_prices", "seller_id", "product_quantities"))
        // A null price is left out, not sent as an empty or null value.
        assertFalse(sent[1].has("product_prices"))
        // Per-product values are joined with "|" in list order; price 10f is written "10.0", and
        // quantities 1 and 2 become "1|2".
        assertEquals(mapOf("product_prices" to "10.0|5.5", "product_quantities" to "1|2", "sku_id" to "a|b",
            "seller_id" to "m1|m2", "sales" to "21.5", "item_identifier" to "order1"),
            sent[2].fields("product_prices", "product_quantities", "sku_id", "seller_id", "sales", "item_identifier"))
        assertEquals(mapOf("uclid" to "uc2", "position" to "3"), sent[3].fields("uclid", "position"))
        assertEquals(mapOf("uclid" to "uc3", "video_view_sec" to "4.5", "video_duration_sec" to "10.5"),
            sent[4].fields("uclid", "video_view_sec", "video_duration_sec"))
        assertEquals(mapOf("uclid" to "uc4", "video_view_sec" to "2.5", "action_type" to "mute"),
            sent[5].fields("uclid", "video_view_sec", "action_type"))
    }

    @Test
    fun clickUrlNeedsAsvtAtagAndSourceOs() {
        val events = standIn.sdk().registerEvent()
        // Each URL breaks one rule: asvt missing, atag missing, source missing, source not "os",
        // asvt with a bad percent escape, or no query at all.
        val refused = listOf(
            "https://shop.example/p?atag=t&source=os",
            "https://shop.example/p?asvt=v&source=os",
            "https://shop.example/p?asvt=v&atag=t",
            "https://shop.example/p?asvt=v&atag=t&source=web",
            "https://shop.example/p?asvt=%zz&atag=t&source=os",
            "https://shop.example/p",
        )
        runBlocking {
            refused.forEach { url ->
                val result = events.registerAClickEvent("u1", url) as Map<*, *>
                assertEquals(url, false, result["status"])
            }
            // Accepted: source is compared case-insensitively ("OS"), and the URL's own cli_ubid
            // is replaced by the "u1" argument, as checked below.
            events.registerAClickEvent("u1", "https://shop.example/p?asvt=v&atag=t&source=OS&cli_ubid=other")
        }
        val clicks = standIn.server.received("/aclick")
        // Only the accepted click reached the server.
        assertEquals(1, clicks.size)
        assertEquals("u1", clicks[0].json().getString("cli_ubid"))
    }

    @Test
    fun purchaseJoinsOnlyTheMerchantsItHas() {
        val events = standIn.sdk().registerEvent()
        runBlocking {
            // Only the second product has a merchant, so seller_id is "m2" alone, not "|m2", while
            // SKUs and quantities keep both.
            events.registerPurchaseEvent("u1", 3f, "o1", listOf(Product("a", 1f, 1), Product("b", 2f, 3, "m2")))
            events.registerPurchaseEvent("u1", 3f, "o2", listOf(Product("a", 1f, 1), Product("b", 2f, 3)))
        }
        val sent = standIn.server.received("/events").map { it.json() }
        assertEquals(mapOf("sku_id" to "a|b", "product_quantities" to "1|3", "seller_id" to "m2"),
            sent[0].fields("sku_id", "product_quantities", "seller_id"))
        // No product has a merchant, so the key is left out.
        assertFalse(sent[1].has("seller_id"))
    }

    @Test
    fun adViewTrackerSendsItsEventsAndCallsTheAdsTrackers() {
        // The banner is shown with an empty ad map; the test uses only its adTracker.
        val view = standIn.sdk().bannerAdView()
            .showAd(RuntimeEnvironment.getApplication(), emptyMap(), BannerAdSettings()) as BannerAdView
        val tracker = view.adTracker
        // The tracker URLs point at the StandIn server under /tp, so their calls are recorded too.
        val base = "https://${standIn.server.host()}/tp"
        // This impression tracker is an HTML img tag and is fetched with GET, while the click
        // tracker below is a plain URL and is sent with POST.
        tracker.trackImpression("uc1", "u1", 2, arrayOf(TPElement("impression", "v", "<img src='$base/imp1'>")))
        tracker.trackAdClick("uc1", "u1", arrayOf(TPElement("click", "v", "$base/click1")))
        // Closing the ad sends a funnel_video_action with action_type "close".
        tracker.onAdClosed("uc1", "u1")
        runBlocking { tracker.trackVideoProgress("uc1", "u1", 2.5f, 10.5f) }

        // Six requests: two /tp calls, one /aclick and three /events; polled because the tracker
        // sends them asynchronously.
        assertTrue(standIn.await { standIn.server.received("/").size == 6 })
        // Sorted, because the order of the two /tp calls isn't fixed.
        val tp = standIn.server.received("/tp/").map { "${it.method} ${it.path}" }.sorted()
        assertEquals(listOf("GET /tp/imp1", "POST /tp/click1"), tp)
        val click = standIn.server.received("/aclick").single().json()
        assertEquals(mapOf("uclid" to "uc1", "cli_ubid" to "u1"), click.fields("uclid", "cli_ubid"))
        val sent = standIn.server.received("/events").map { it.json() }.associateBy { it.getString("event_name") }
        assertEquals(setOf("funnel_impression", "funnel_video_action", "funnel_video_progress"), sent.keys)
        assertEquals(mapOf("uclid" to "uc1", "cli_ubid" to "u1", "position" to "2"),
            sent.getValue("funnel_impression").fields("uclid", "cli_ubid", "position"))
        assertEquals("close", sent.getValue("funnel_video_action").getString("action_type"))
        assertEquals("10.5", sent.getValue("funnel_video_progress").getString("video_duration_sec"))
    }
}
