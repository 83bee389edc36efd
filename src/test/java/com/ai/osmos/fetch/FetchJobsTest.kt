/*
 * Runs each public fetch against the StandIn rule's server and checks both sides of it: the
 * request that reached the server, with its method, path, query parameters or JSON body, and the
 * result the SDK returned. The rule starts a new server for each test, and single() fails unless
 * exactly one request was recorded on a path. The ad fetcher is checked on raw responses, while
 * the renderer is checked on parsed ImageAd and NativeAd objects.
 */
package com.ai.osmos.fetch

import com.ai.osmos.StandIn
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.NativeAd
import com.ai.osmos.models.ads.TargetingParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking

/** J2..J5: each public fetch as a host app makes it, against the stand-in ad server. */
@RunWith(RobolectricTestRunner::class)
class FetchJobsTest {

    @get:Rule
    val standIn = StandIn()

    @Test
    fun j2FetchesDisplayAdsByAdUnitAndByPageType(): Unit = runBlocking {
        val fetcher = standIn.sdk().adFetcherSDK()

        // One ad unit, a count of 1 and one targeting map. The map's gender key must come back as
        // the f.gender query parameter.
        val byAu = fetcher.fetchDisplayAdsWithAu("user-42", "HOME", 1, listOf("banner_home_top"), listOf(mapOf("gender" to "female")))
        val au = standIn.requests("/v2/bsda").single()
        assertEquals("GET", au.method)
        assertEquals(listOf("banner_home_top"), au.url.queryParameterValues("au[]"))
        // client_id is the id that StandIn's builder sets. os_name is sent even though the call
        // never passes it.
        assertEquals(listOf("HOME", "1", "user-42", "10001", "female", "ANDROID"),
            listOf("pt", "pcnt_au", "cli_ubid", "client_id", "f.gender", "os_name").map { au.query(it) })
        assertEquals(200, code(byAu))
        // The raw fetch still carries JSON whose ads are keyed by ad unit, each holding a list of
        // ads.
        assertEquals("uc-img-1", body(byAu).getJSONObject("ads").getJSONArray("banner_home_top").getJSONObject(0).getString("uclid"))

        // The page-type variant goes to /v2/bsda/pt and sends no au[] parameter. The ad units in
        // the response are the server's choice.
        val byPt = fetcher.fetchDisplayAdsWithPt("user-42", "PRODUCT", 1)
        val pt = standIn.requests("/v2/bsda/pt").single()
        assertEquals(listOf("PRODUCT", "1", "user-42", "10001"), listOf("pt", "pcnt_au", "cli_ubid", "client_id").map { pt.query(it) })
        assertNull(pt.query("au[]"))
        assertEquals(setOf("banner_video", "pda_pdp"), body(byPt).getJSONObject("ads").keys().asSequence().toSet())
    }

    @Test
    fun j3FetchesProductAdsForAPageAndTpaAds(): Unit = runBlocking {
        val fetcher = standIn.sdk().adFetcherSDK()

        // The caller passes only a search term, yet page_type comes out as SEARCH and the term
        // travels as keywords[].
        val search = fetcher.fetchPlaSearchPageAds("user-42", 4, "runner", "search_results")
        val get = standIn.requests("/sda").single()
        assertEquals(listOf("SEARCH", "4", "user-42", "10001", "search_results"),
            listOf("page_type", "pcnt", "cli_ubid", "client_id", "page_name").map { get.query(it) })
        assertEquals(listOf("runner"), get.url.queryParameterValues("keywords[]"))
        assertEquals(listOf("SKU-1"), body(search).skuIds())

        // TPA is a POST with no query string. Every field is in the JSON body, where pcnt stays a
        // number rather than a string.
        val tpa = fetcher.fetchTpaPageAds("user-42", 2, listOf("SKU-1"), "pdp")
        val post = standIn.requests("/sda/v1").single()
        assertEquals("POST", post.method)
        assertNull(post.url.query)
        val sent = post.json()
        assertEquals(listOf("user-42", 2, "TPA", "10001", "pdp"),
            listOf("cli_ubid", "pcnt", "page_type", "client_id", "page_name").map { sent.get(it) })
        assertEquals("[\"SKU-1\"]", sent.getJSONArray("sku_ids").toString())
        assertEquals(listOf("SKU-2"), body(tpa).skuIds())
    }

    @Test
    fun j4FetchesAndParsesABannerAd(): Unit = runBlocking {
        // A built TargetingParams must give the same f.gender parameter that the raw map gives in
        // j2.
        val targeting = listOf(TargetingParams.builder().add("gender", "female").build())
        val result = standIn.sdk().adRenderer().fetchBannerAdsWithAu("user-42", "HOME", "banner_home_top", targeting)

        val sent = standIn.requests("/v2/bsda").single()
        assertEquals(listOf("banner_home_top"), sent.url.queryParameterValues("au[]"))
        assertEquals(listOf("HOME", "1", "user-42", "female"), listOf("pt", "pcnt_au", "cli_ubid", "f.gender").map { sent.query(it) })

        // The parsed ad sits under the "ad" key, and its cliUbid equals the one passed to the
        // fetch.
        val ad = result!!["ad"] as ImageAd
        assertEquals(listOf("uc-img-1", "banner_home_top", "user-42"), listOf(ad.uclid, ad.au, ad.cliUbid))
        // Media URLs in the parsed ad point back at the server's own host.
        assertEquals("https://${standIn.server.host()}/media/banner.png", ad.elements.value)
        assertEquals(listOf(320, 50), listOf(ad.elements.width, ad.elements.height))
        assertEquals("https://shop.example/landing", ad.elements.destinationUrl)
        assertEquals(1, ad.elements.thirdPartyImpressionTrackers.size)
        assertEquals("https://${standIn.server.host()}/tp/verify-js", ad.elements.verificationScripts!!.single().url)
    }

    @Test
    fun j5FetchesAndParsesNativeProductAds(): Unit = runBlocking {
        val renderer = standIn.sdk().adRenderer()

        @Suppress("UNCHECKED_CAST")
        val list = renderer.fetchNativePlaCategoryPageAds("user-42", 2, listOf("Shoes"))!!["ad"] as List<NativeAd>
        val get = standIn.requests("/sda").single()
        assertEquals(listOf("CATEGORY", "2", "user-42"), listOf("page_type", "pcnt", "cli_ubid").map { get.query(it) })
        assertEquals(listOf("Shoes"), get.url.queryParameterValues("categories[]"))
        assertEquals(listOf("SKU-1", "SKU-2"), list.map { it.skuId })
        // A missing sale price stays null rather than becoming 0.
        assertEquals(listOf(99f, null), list.map { it.salePrice })
        assertEquals(listOf("Runner", "user-42", "uc-pla-1"), listOf(list[0].name, list[0].cliUbid, list[0].uclid))

        // The TPA variant of the renderer returns a single NativeAd, not a list, and its request
        // is still the TPA POST.
        val one = renderer.fetchNativePlaTpaPageAds("user-42", 1, listOf("SKU-1"))!!["ad"] as NativeAd
        assertEquals("TPA", standIn.requests("/sda/v1").single().json().getString("page_type"))
        assertEquals("SKU-2", one.skuId)
    }
}
