/*
 * Covers the rules that the fetch tests rest on. It checks how the parser picks an ad class from
 * the elements of a display response, and how a multi-ad placement becomes a list. It also checks
 * how filters, targeting maps and page wrappers turn into query parameters or a TPA body, and
 * which error code reaches which callback on network, status and parsing failures. The failure
 * tests build their own SDK against an unreachable or misdirected host. Errors objects are read
 * through their codes and messages.
 */
package com.ai.osmos.fetch

import com.ai.osmos.StandIn
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.internal.CarouselAd
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.MultiAd
import com.ai.osmos.internal.PdaAd
import com.ai.osmos.internal.VideoAd
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.models.enums.PlaPageType
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules J2..J5 rest on: ad type choice, the multi-ad placement, the query, and the failure paths. */
@RunWith(RobolectricTestRunner::class)
class FetchRulesTest {

    @get:Rule
    val standIn = StandIn()

    @Test
    fun adTypeIsChosenFromTheDisplayResponse(): Unit = runBlocking {
        val renderer = standIn.sdk().adRenderer()
        val base = "https://${standIn.server.host()}/media"

        // A VIDEO element yields a VideoAd, and videoProgressSec from the response is parsed as a
        // number.
        val video = renderer.fetchBannerAdsWithAu("u", "PRODUCT", "banner_video")!!["ad"] as VideoAd
        assertEquals(listOf("uc-vid-1", "$base/ad.mp4", "VIDEO"), listOf(video.uclid, video.elements.value, video.elements.type))
        assertEquals(1, video.elements.videoProgressSec)

        val carousel = renderer.fetchCarouselAdWithAu("u", "HOME", "carousel_home")!!["ad"] as CarouselAd
        // Carousel cards keep their response order, and each card has its own media type, size and
        // destination.
        assertEquals(listOf("$base/card1.png", "$base/card2.png", "$base/ad.mp4"), carousel.elements.carouselCards.map { it.media.value })
        assertEquals(listOf("IMAGE", "IMAGE", "VIDEO"), carousel.elements.carouselCards.map { it.media.type })
        assertEquals(listOf(300, 250), carousel.elements.carouselCards[0].media.let { listOf(it.width, it.height) })
        assertEquals("https://shop.example/c2", carousel.elements.carouselCards[1].destinationUrl)

        val pda = renderer.fetchPdaAdWithAu("u", "PRODUCT", "pda_pdp")!!["ad"] as PdaAd
        // The test expects a PDA's width and height as strings, while the sizes of its media are
        // ints.
        assertEquals(listOf("$base/pda.png", "IMAGE", "320", "480"), listOf(pda.elements.media!!.value, pda.elements.media!!.type, pda.elements.width, pda.elements.height))
        assertEquals(listOf(320, 200), listOf(pda.elements.media!!.width, pda.elements.media!!.height))
        assertEquals(listOf("SKU-1", "SKU-2"), pda.elements.productList.map { it.skuId })
        // Product fields include a Long seller client id, the product's own uclid, its sale price
        // and its store id.
        assertEquals(listOf(20002L, "uc-pda-p1", 99f, "store-1"), pda.elements.productList[0].let { listOf(it.sellerClientId, it.uclid, it.salePrice, it.storeId) })

        // Without a type an element is an image; carousel_cards outweighs the type; product_list outweighs both;
        // an unknown type gives no ad.
        fun parse(elements: String) = renderer.parseDisplayAdResponse(
            """{"ads":{"u1":[{"uclid":"x","elements":$elements}]}}""", "u", DisplayAdFormat.Banner)!!["ad"]
        // One minimal carousel card, reused by the parse cases below.
        val card = """{"media":{"type":"IMAGE","value":"c.png","width":1,"height":2}}"""
        assertTrue(parse("""{"value":"a.png"}""") is ImageAd)
        assertTrue(parse("""{"type":"VIDEO","carousel_cards":[$card]}""") is CarouselAd)
        assertTrue(parse("""{"type":"VIDEO","carousel_cards":[$card],"product_list":[]}""") is PdaAd)
        assertNull(parse("""{"type":"GOOGLE_AD","value":"a.png"}"""))
    }

    @Test
    fun multiAdPlacementGivesTheListOfItsAds(): Unit = runBlocking {
        // pcnt_au follows the requested count of 3.
        val result = standIn.sdk().adRenderer().fetchMultiAdCarouselWithAu("u", "SEARCH", "multi_home", 3)
        assertEquals("3", standIn.requests("/v2/bsda").single().query("pcnt_au"))

        @Suppress("UNCHECKED_CAST")
        val ads = result!!["ad"] as List<MultiAd>
        // The three ads come back as a list in response order, mixing image and video.
        assertEquals(listOf("uc-multi-1", "uc-multi-2", "uc-multi-3"), ads.map { it.uclid })
        assertEquals(listOf("IMAGE", "VIDEO", "IMAGE"), ads.map { it.elements.type })
        assertEquals("https://shop.example/m2", ads[1].elements.destinationUrl)
    }

    @Test
    fun queryIsBuiltFromFiltersAndTargetingParams(): Unit = runBlocking {
        val fetcher = standIn.sdk().adFetcherSDK()

        // Lists repeat their key, values are encoded, and a later targeting map wins on a shared key.
        fetcher.fetchDisplayAdsWithAu("user 42&x", "HOME", 1, listOf("banner_home_top", "carousel_home"),
            listOf(mapOf("gender" to "f", "age" to "25-34"), mapOf("gender" to "m")))
        // A cli_ubid containing a space and an ampersand arrives intact, so the SDK encodes it
        // rather than letting it split the query.
        val au = standIn.requests("/v2/bsda").single()
        assertEquals(listOf("banner_home_top", "carousel_home"), au.url.queryParameterValues("au[]"))
        // gender from the second map replaces f from the first, while age from the first map is
        // kept.
        assertEquals(listOf("user 42&x", "m", "25-34"), listOf("cli_ubid", "f.gender", "f.age").map { au.query(it) })

        // A null targeting value drops its key entirely; the key is not sent empty.
        fetcher.fetchDisplayAdsWithPt("u", "HOME", 1, listOf(mapOf("brand" to "Acme & Co", "gender" to null)))
        val pt = standIn.requests("/v2/bsda/pt").single()
        assertEquals("Acme & Co", pt.query("f.brand"))
        assertTrue("f.gender" !in pt.url.queryParameterNames)

        // Each page wrapper sends its page type and puts its own values into the caller's filter.
        val running = ProductAdsFilter.keywords(listOf("running shoes"))
        // The null category is dropped, and the null page name leaves page_name out of the query.
        fetcher.fetchPlaCategoryPageAds("u", 3, listOf("Shoes", null), null, running)
        fetcher.fetchPlaProductPageAds("u", 3, listOf("SKU-1"), "pdp")
        fetcher.fetchPlaPurchasePageAds("u", 3, listOf("SKU-2"))
        fetcher.fetchPlaHomePageAds("u", 3)
        fetcher.fetchPlaAds("u", PlaPageType.SEARCH, 3, "results", ProductAdsFilter.categories(listOf("Outdoor")))
        val sent = standIn.requests("/sda")
        // Each wrapper's request carries its own page type, in call order.
        assertEquals(listOf("CATEGORY", "PRODUCT", "PURCHASE", "HOME", "SEARCH"), sent.map { it.query("page_type") })
        assertEquals(listOf("Shoes"), sent[0].url.queryParameterValues("categories[]"))
        // The caller's keywords are sent beside the categories that the wrapper adds.
        assertEquals(listOf("running shoes"), sent[0].url.queryParameterValues("keywords[]"))
        assertTrue("page_name" !in sent[0].url.queryParameterNames)
        assertEquals(listOf("SKU-1"), sent[1].url.queryParameterValues("sku_ids[]"))
        assertEquals("pdp", sent[1].query("page_name"))
        assertEquals(listOf("SKU-2"), sent[2].url.queryParameterValues("sku_ids[]"))
        // The home page sends only this base set, with no filter keys at all.
        assertEquals(setOf("os_name", "os_version", "sdk_version", "f.sdk_device", "cli_ubid", "page_type", "pcnt", "client_id"),
            sent[3].url.queryParameterNames)
        // Without a screen qualifier the device class is MOBILE.
        assertEquals("MOBILE", sent[3].query("f.sdk_device"))
        assertEquals(listOf("Outdoor"), sent[4].url.queryParameterValues("categories[]"))

        // The TPA body carries the filter's entries as JSON arrays under their own keys.
        fetcher.fetchTpaPageAds("u", 2, listOf("SKU-1", null), null, running)
        val tpa = standIn.requests("/sda/v1").single().json()
        // The null SKU is dropped from the JSON array.
        assertEquals("[\"SKU-1\"]", tpa.getJSONArray("sku_ids").toString())
        assertEquals("[\"running shoes\"]", tpa.getJSONArray("keywords").toString())
        assertTrue(!tpa.has("page_name"))
    }

    /** The SDK's start reads the screen size; without Play services the id lookup gives no advertising id. */
    @Test
    @Config(qualifiers = "large")
    fun largeScreenRequestsSayTabletAndCarryNoAdvertisingId(): Unit = runBlocking {
        val fetcher = standIn.builder().shareAdvertisingId(true).build().adFetcherSDK()
        fetcher.fetchDisplayAdsWithAu("u", "HOME", 1, listOf("banner_home_top"))
        fetcher.fetchPlaHomePageAds("u", 1)
        val sent = standIn.requests("/v2/bsda") + standIn.requests("/sda")
        // The large qualifier makes both the display request and the product request report
        // TABLET.
        assertEquals(listOf("TABLET", "TABLET"), sent.map { it.query("f.sdk_device") })
        assertTrue(sent.none { "advertising_id" in it.url.queryParameterNames })
    }

    @Test
    fun unreachableHostReachesTheErrorCallback(): Unit = runBlocking {
        // Nothing listens at this host, so every fetch fails before any response arrives.
        val sdk = OsmosSDK.clientId("10001").displayAdsHost("localhost:1").productAdsHost("localhost:1").build()
        val errors = Errors()
        // Each call returns null and reports one code to the callback passed to it, whether it
        // fetches or renders and whether it uses GET or TPA.
        assertNull(sdk.adFetcherSDK().fetchDisplayAdsWithAu("u", "HOME", 1, listOf("banner_home_top"), null, errors))
        assertNull(sdk.adFetcherSDK().fetchTpaPageAds("u", 1, listOf("SKU-1"), null, null, errors))
        assertNull(sdk.adRenderer().fetchBannerAdsWithAu("u", "HOME", "banner_home_top", null, errors))
        assertNull(sdk.adRenderer().fetchNativePlaHomePageAds("u", 1, null, null, errors))
        assertEquals(List(4) { "ERROR_NETWORK_FAILURE" }, errors.codes)
    }

    @Test
    fun builderErrorCallbackHearsOfCallsThatGiveNoneOfTheirOwn(): Unit = runBlocking {
        // Also points event tracking at the unreachable host, so the event below fails too.
        fun unreachable() = OsmosSDK.clientId("10001").displayAdsHost("localhost:1").productAdsHost("localhost:1")
            .eventTrackingHost("localhost:1")
        val global = Errors()
        val own = Errors()
        val standalone = Errors()
        // errorCallback takes a WeakReference, so the test keeps global, own and standalone as
        // locals, which hold them strongly until the asserts.
        unreachable().errorCallback(WeakReference(global)).buildGlobalInstance()
        val sdk = OsmosSDK.globalInstance()
        // These calls pass no callback of their own, so their failures go to the builder's
        // callback.
        assertNull(sdk.adFetcherSDK().fetchDisplayAdsWithAu("u", "HOME", 1, listOf("banner_home_top")))
        assertNull(sdk.adRenderer().fetchBannerAdsWithAu("u", "HOME", "banner_home_top", null))
        // Event registration falls back to the builder's callback as well.
        sdk.registerEvent().registerViewProductEvent("u", "SKU-1", 1f, "m1")
        // A callback given to the call takes its place: own hears this failure and global does
        // not.
        assertNull(sdk.adFetcherSDK().fetchPlaHomePageAds("u", 1, null, null, own))
        // A standalone instance reports to its own builder callback, never to the global one.
        assertNull(unreachable().errorCallback(WeakReference(standalone)).build().adRenderer().fetchNativePlaHomePageAds("u", 1))
        // Three codes, one each for the display fetch, the banner fetch and the view-product
        // event.
        assertEquals(List(3) { "ERROR_NETWORK_FAILURE" }, global.codes)
        assertEquals(listOf("ERROR_NETWORK_FAILURE"), own.codes)
        assertEquals(listOf("ERROR_NETWORK_FAILURE"), standalone.codes)
    }

    @Test
    fun errorStatusReachesTheErrorCallback(): Unit = runBlocking {
        val sdk = standIn.sdk()
        // All five calls below must fail with a bad status, so these two failing paths must also
        // cover /v2/bsda/pt and /sda/v1.
        standIn.server.failWith("/v2/bsda", 500)
        standIn.server.failWith("/sda", 503)
        val errors = Errors()
        assertNull(sdk.adFetcherSDK().fetchDisplayAdsWithPt("u", "HOME", 1, null, errors))
        assertNull(sdk.adFetcherSDK().fetchPlaHomePageAds("u", 1, null, null, errors))
        assertNull(sdk.adRenderer().fetchMultiAdCarouselWithAu("u", "SEARCH", "multi_home", 3, null, errors))
        assertNull(sdk.adRenderer().fetchNativePlaSearchPageAds("u", 2, "shoes", null, null, errors))
        assertNull(sdk.adRenderer().fetchNativePlaTpaPageAds("u", 2, listOf("SKU-1"), null, null, errors))
        // Raw fetches and renderer fetches, for display, PLA and TPA alike, all report the same
        // code.
        assertEquals(List(5) { "ERROR_BAD_STATUS" }, errors.codes)
        // The message of a bad status is the body of the response.
        assertEquals("{\"error\":\"failing on purpose\"}", errors.messages[0])
    }

    @Test
    fun bodyThatIsNotAnAdResponseReachesTheErrorCallback(): Unit = runBlocking {
        // A host that answers every request with an image instead of ads (the request path lands in its query).
        val image = "${standIn.server.host()}/media/banner.png?"
        // Both hosts answer with the same PNG, whatever the request path.
        val sdk = OsmosSDK.clientId("10001").displayAdsHost(image).productAdsHost(image).build()
        val errors = Errors()
        assertNull(sdk.adRenderer().fetchBannerAdsWithAu("u", "HOME", "banner_home_top", null, errors))
        assertNull(sdk.adRenderer().fetchNativePlaProductPageAds("u", 2, listOf("SKU-1"), null, null, errors))
        assertNull(sdk.adRenderer().fetchNativePlaAds("u", PlaPageType.HOME, 1, null, null, errors))
        // A PNG body is not JSON, so each call returns null and reports a parsing error.
        assertEquals(List(3) { "ERROR_PARSING_AD_DATA" }, errors.codes)

        // A JSON answer without ads is no failure: the ad map is empty.
        val noAds = "${standIn.server.host()}/tp"
        val quiet = OsmosSDK.clientId("10001").displayAdsHost(noAds).productAdsHost(noAds).build()
        // The result is an empty map, not null, and no code is added, since the count stays at
        // three.
        assertEquals(emptyMap<String, Any>(), quiet.adRenderer().fetchPdaAdWithAu("u", "PRODUCT", "pda_pdp", null, errors))
        assertEquals(emptyMap<String, Any>(), quiet.adRenderer().fetchNativePlaPurchasePageAds("u", 1, listOf("SKU-2"), null, null, errors))
        assertEquals(3, errors.codes.size)
    }
}
