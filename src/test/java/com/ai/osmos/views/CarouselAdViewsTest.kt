/*
 * Shows the single-ad carousel and the multi-ad carousel in a fresh activity and checks what a
 * host app sees. That covers the horizontal card list, the ad label, one load callback, the
 * impression and click requests the server records, and the payloads the tap listeners get. The
 * multi-ad tests also scroll the list. They check that a later ad gets its own impression and that
 * an ad scrolled out of the list has its OMID session finished.
 */
package com.ai.osmos.views

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.interfaces.CarouselAdViewInterface
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.models.enums.DisplayAdFormat
import com.iab.omid.library.osmosai.adsession.AdSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11 carousel of one ad's cards and J12 multi-ad carousel, as a host app shows them. */
@RunWith(RobolectricTestRunner::class)
class CarouselAdViewsTest {
    @get:Rule val standIn = StandIn()

    /**
     * Lazy, so standIn.sdk() is first called inside a test, after the rule has been applied, not
     * while the class is being constructed.
     */
    private val sdk by lazy { standIn.sdk() }
    /**
     * Keeps only /events posts whose JSON body names funnel_impression; optString returns an empty
     * string for a body without event_name, so such posts are dropped.
     */
    private fun impressions() = standIn.server.received("/events").filter { it.json().optString("event_name") == "funnel_impression" }
    private fun clicks() = standIn.server.received("/aclick")
    /**
     * single() fails the test if the view holds no list or more than one.
     */
    private fun list(view: android.view.View) = viewsOf<RecyclerView>(view).single()

    @Test
    fun carouselShowsTheCardsInAHorizontalListAndACardTapReachesTheListener() {
        val ad = runBlocking { sdk.adRenderer().fetchCarouselAdWithAu("cli-1", null, "carousel_home") }!!
        val activity = newActivity()
        val view = sdk.carouselAdView().showAd(activity, ad,
            CarouselAdSettings(width = 300, height = 200, adLabelText = "Ad", adLabelAlignment = Gravity.END))!!
        val tapped = mutableListOf<Pair<Map<String, Any>, Map<String, Any>>>()
        var loads = 0
        (view as CarouselAdViewInterface).setAdItemClickListener { ad, card, _ -> tapped += ad to card }
        // Counts load callbacks; the test expects exactly one once the images are in.
        view.setViewLoadListener { _, _ -> loads++ }
        activity.setContentView(view)

        // Waits for both conditions because the assertions below need an image in the list and a
        // recorded impression.
        assertTrue(standIn.await { loadedImages(view).isNotEmpty() && impressions().isNotEmpty() })
        val cards = list(view)
        assertEquals(3, cards.adapter!!.itemCount)
        assertEquals(RecyclerView.HORIZONTAL, (cards.layoutManager as LinearLayoutManager).orientation)
        // The label is looked up by its text inside the first card, so each card carries its own
        // label; single() fails if the card has two.
        val label = viewsOf<TextView>(cards.getChildAt(0)).single { it.text == "Ad" }
        assertEquals(Gravity.END, (label.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(1, loads)
        assertEquals("uc-car-1", impressions().single().json().getString("uclid"))

        cards.getChildAt(0).performClick()
        assertTrue(standIn.await { clicks().isNotEmpty() })
        // The listener gets the ad map and the tapped card's map; the card's value ends with the
        // card's image path.
        assertEquals("uc-car-1", tapped.single().first["uclid"])
        assertTrue(tapped.single().second["value"].toString().endsWith("/media/card1.png"))
        // Still one impression after the tap, so a click does not send another.
        assertEquals(1, impressions().size)
    }

    @Test
    fun multiAdCarouselShowsEveryAdTracksEachAndATapReachesTheListener() {
        // Asks multi_home for up to three ads; the server stops at the count given for each unit.
        val ads = runBlocking { sdk.adRenderer().fetchMultiAdCarouselWithAu("cli-1", null, "multi_home", 3) }!!
        val activity = newActivity()
        val view = sdk.multiAdCarouselView().showAd(activity, ads, CarouselAdSettings(width = 300, height = 200, adLabelText = "Ad"))!!
        val clicked = mutableListOf<Map<String, Any>>()
        (view as MultiAdCarouselViewInterface).setAdClickListener { clicked += it }
        activity.setContentView(view)

        assertTrue(standIn.await { loadedImages(view).isNotEmpty() && impressions().isNotEmpty() })
        val list = list(view)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Ad", viewsOf<TextView>(list.getChildAt(0)).first().text)
        val first = impressions().single().json()
        assertEquals("uc-multi-1" to "cli-1", first.getString("uclid") to first.getString("cli_ubid"))

        // Clicks the first item's image rather than the item view itself, as the carousel test
        // does.
        loadedImages(list.getChildAt(0)).single().performClick()
        assertTrue(standIn.await { clicks().isNotEmpty() })
        assertEquals("uc-multi-1", clicked.single()["uclid"])
        // The click request carries both uclid and cli_ubid, the latter matching the cli-1 passed
        // to the fetch.
        assertEquals("uc-multi-1" to "cli-1", clicks().single().json().let { it.getString("uclid") to it.getString("cli_ubid") })

        // Bringing position 2 on screen must produce an impression for the third ad, uc-multi-3.
        list.scrollToPosition(2)
        assertTrue(standIn.await { impressions().any { it.json().getString("uclid") == "uc-multi-3" } })
    }

    @Test
    fun multiAdCarouselFinishesTheSessionOfAnImageAdScrolledOutOfTheList() {
        val base = "https://${standIn.server.host()}"
        // One image ad with an OM verification script, so showing it opens an OMID session.
        val ad = """{"uclid":"uc-s","crt":"osmos_sdk/image/v1/tile","elements":{"type":"IMAGE","value":"$base/media/card1.png",
            "width":300,"height":250,"omVerificationScripts":[{"url":"$base/tp/verify-js","vendorKey":"acme"}]}}"""
        // Six copies of that ad in one unit, parsed straight from JSON without a fetch.
        val ads = sdk.adRenderer().parseDisplayAdResponse("""{"ads":{"m":[${List(6) { ad }.joinToString()}]}}""", "cli-1", DisplayAdFormat.MultiAdCarousel)!!
        val activity = newActivity()
        val view = sdk.multiAdCarouselView().showAd(activity, ads, CarouselAdSettings(width = 300, height = 200))!!
        activity.setContentView(view)
        assertTrue(standIn.await { AdSession.SESSIONS.isNotEmpty() })
        // Each scroll must add a session: after scrolling to position p there must be more than p
        // sessions, so p = 5 needs at least 6, one per ad.
        for (position in 1..5) {
            list(view).scrollToPosition(position)
            assertTrue(standIn.await { AdSession.SESSIONS.size > position })
        }
        // By now the first ad has left the list, and its session must be finished.
        assertTrue(AdSession.SESSIONS.first().finished)
    }
}
