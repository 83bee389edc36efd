package com.ai.osmos.nativeads

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.interfaces.NativeAdCarouselViewInterface
import com.ai.osmos.ads.views.interfaces.NativeAdHorizontalViewInterface
import com.ai.osmos.ads.views.interfaces.NativeAdVerticalViewInterface
import com.ai.osmos.ads.views.interfaces.NativeAdViewInterface
import com.ai.osmos.ads.views.managers.NativeAdCarouselSettings
import com.ai.osmos.ads.views.managers.NativeAdContentSettings
import com.ai.osmos.ads.views.managers.NativeAdSettings
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.enums.NativeAdLayoutType
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.nativeads.NativeTestKit.activity
import com.ai.osmos.nativeads.NativeTestKit.all
import com.ai.osmos.nativeads.NativeTestKit.clicks
import com.ai.osmos.nativeads.NativeTestKit.events
import com.ai.osmos.nativeads.NativeTestKit.mediaBesideText
import com.ai.osmos.nativeads.NativeTestKit.redraw
import com.ai.osmos.nativeads.NativeTestKit.show
import com.ai.osmos.nativeads.NativeTestKit.texts
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15 and J16: native product ads fetched through adRenderer() and shown through the native view managers. */
@RunWith(RobolectricTestRunner::class)
class NativeAdViewsTest {
    @get:Rule val standIn = StandIn()

    private val activity = activity()
    private lateinit var sdk: OsmosSDK

    /** One home-page product ad (Runner, SKU-1, 99.00 down from 120.00, brand Acme), as a host fetches it. */
    private fun homeAd(count: Int = 1): Map<String, Any> {
        sdk = standIn.sdk()
        return runBlocking { sdk.adRenderer().fetchNativePlaHomePageAds("u-1", count) }!!
    }

    /** Shows the view, waits until its card holds the product name, then checks impression (once) and click. */
    private fun showAndTrack(view: View, clicked: List<Map<String, Any>>) {
        show(activity, view)
        assertTrue(texts(view).toString(), standIn.await { texts(view).contains("Runner") })
        assertTrue(standIn.await { events(standIn, "funnel_impression") == listOf("uc-pla-1") })
        redraw(standIn, view)
        card(view).performClick()
        assertEquals("SKU-1", clicked.single()["skuId"])
        assertTrue(standIn.await { clicks(standIn) == listOf("uc-pla-1") })
        assertEquals(listOf("uc-pla-1"), events(standIn, "funnel_impression"))
    }

    /** The outermost view with a click listener, as a tap on the card reaches it. */
    private fun card(view: View): View = all(view).first { it.hasOnClickListeners() }

    @Test
    fun verticalCardShowsTheProductAndTracksClickAndImpression() {
        val ad = homeAd()
        val view = sdk.nativeAdVerticalView().showVerticalAd(activity, ad, NativeAdSettings(width = 200, height = 300))!!
        val clicked = mutableListOf<Map<String, Any>>()
        (view as NativeAdVerticalViewInterface).setAdClickListener { clicked += it }
        showAndTrack(view, clicked)
        // The card takes the width asked for (dp).
        assertEquals((200 * activity.resources.displayMetrics.density).toInt(), (card(view) as android.view.ViewGroup).getChildAt(0).width)
        // MEDIUM (the default) lays out the title, rating and price: sale price and the struck mrp.
        assertTrue(texts(view).containsAll(listOf("Runner", "99.00", "120.00")))
        assertFalse(mediaBesideText(view, "Runner"))
    }

    @Test
    fun horizontalCardShowsTheProductAndTracksClickAndImpression() {
        val ad = homeAd()
        val view = sdk.nativeAdHorizontalView().showHorizontalAd(activity, ad, NativeAdSettings(width = 300, height = 200))!!
        val clicked = mutableListOf<Map<String, Any>>()
        (view as NativeAdHorizontalViewInterface).setAdClickListener { clicked += it }
        showAndTrack(view, clicked)
        // MEDIUM horizontal adds the brand (description view) to the title and prices.
        assertTrue(texts(view).containsAll(listOf("Runner", "Acme", "99.00", "120.00")))
        assertTrue(mediaBesideText(view, "Runner"))
    }

    @Test
    fun hostContentViewIsWrappedForClickAndImpression() {
        val ad = homeAd()
        val content = TextView(activity).apply { text = "Runner" }
        val view = sdk.nativeAdView().showAd(activity, ad, content, NativeAdContentSettings())!!
        val clicked = mutableListOf<Map<String, Any>>()
        (view as NativeAdViewInterface).setAdClickListener { clicked += it }
        showAndTrack(view, clicked)
        assertTrue(all(view).contains(content))
    }

    @Test
    fun carouselShowsEveryProductCardEachClickableAndTracked() {
        val ad = homeAd(count = 3)
        val view = sdk.nativeAdCarouselView().showAd(activity, ad, NativeAdCarouselSettings(width = 300, height = 300))!!
        val clicked = mutableListOf<Map<String, Any>>()
        (view as NativeAdCarouselViewInterface).setAdClickListener { clicked += it }
        show(activity, view)
        assertTrue(standIn.await { texts(view).containsAll(listOf("Runner", "Trail")) })
        assertTrue(standIn.await { events(standIn, "funnel_impression").containsAll(listOf("uc-pla-1", "uc-pla-2")) })
        redraw(standIn, view)
        val cards = all(view).filter { it.hasOnClickListeners() }
        cards[1].performClick()
        assertEquals(listOf("uc-pla-2"), clicked.map { it["uclid"] })
        assertTrue(standIn.await { clicks(standIn) == listOf("uc-pla-2") })
        val impressions = events(standIn, "funnel_impression")
        assertEquals(impressions.distinct(), impressions)
    }

    @Test
    fun layoutTypeAndCardStyleChooseWhatIsLaidOut() {
        val ad = homeAd()
        fun vertical(type: NativeAdLayoutType): List<String> {
            val v = sdk.nativeAdVerticalView().showVerticalAd(activity, ad,
                NativeAdSettings(width = 300, height = 300, customStyle = NativeAdCustomStyle(adType = type)))!!
            show(activity, v)
            standIn.await { texts(v).contains("Runner") }
            return texts(v)
        }
        // LARGE: title and price only; SMALL: every field, the brand among them.
        assertFalse(vertical(NativeAdLayoutType.LARGE).contains("Acme"))
        assertTrue(vertical(NativeAdLayoutType.SMALL).contains("Acme"))

        // A carousel of horizontal cards lays each card out as a row (media beside the text).
        val list = homeAd(count = 2)
        val c = sdk.nativeAdCarouselView().showAd(activity, list,
            NativeAdCarouselSettings(width = 300, height = 300, cardStyle = NativeAdStyle.HORIZONTAL))!!
        show(activity, c)
        assertTrue(standIn.await { texts(c).containsAll(listOf("Runner", "Trail")) })
        assertTrue(mediaBesideText(c, "Runner") && mediaBesideText(c, "Trail"))

        // The ad label is drawn over the card, the style colours the title, and the host's call to action is laid out.
        val cta = TextView(activity).apply { text = "Buy it" }
        val styled = sdk.nativeAdVerticalView().showVerticalAd(activity, ad, NativeAdSettings(width = 300, height = 300,
            adLabelText = "Sponsored", customStyle = NativeAdCustomStyle(titleTextColor = Color.RED), ctaView = cta))!!
        show(activity, styled)
        assertTrue(standIn.await { texts(styled).containsAll(listOf("Sponsored", "Runner", "Buy it")) })
        assertEquals(Color.RED, all(styled).filterIsInstance<TextView>().first { it.text == "Runner" }.currentTextColor)
    }

    @Test
    fun anAdTheViewCannotShowLeavesAHiddenPlaceholder() {
        sdk = standIn.sdk()
        val errors = mutableListOf<String>()
        val onError = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) { errors += errorCode }
        }
        // No product matches: the fetch gives an empty map, and the view keeps only a hidden placeholder.
        val none = runBlocking { sdk.adRenderer().fetchNativePlaSearchPageAds("u-1", 1, "no-such-product") }!!
        // A PDA ad handed to the native card is not a product it can lay out.
        val pda = runBlocking { sdk.adRenderer().fetchPdaAdWithAu("u-1", "PRODUCT", "pda_pdp") }!!
        for (ad in listOf(none, pda)) {
            val view = sdk.nativeAdVerticalView().showVerticalAd(activity, ad, NativeAdSettings(width = 300, errorCallback = onError))!!
            show(activity, view)
            redraw(standIn, view)
            standIn.await { (view as android.view.ViewGroup).childCount > 0 }
            val placeholder = (view as android.view.ViewGroup).getChildAt(0)
            assertEquals(1, view.childCount)
            assertEquals(View.GONE, placeholder.visibility)
        }
        assertTrue(events(standIn, "funnel_impression").isEmpty())

        // A host content view still attached elsewhere can't be wrapped: the error callback hears of it and nothing is tracked.
        val content = TextView(activity).apply { text = "Runner" }
        android.widget.FrameLayout(activity).addView(content)
        val view = sdk.nativeAdView().showAd(activity, homeAd(), content, NativeAdContentSettings(errorCallback = onError))!!
        show(activity, view)
        assertTrue(standIn.await { errors.isNotEmpty() })
        assertEquals(listOf("ERROR_UNKNOWN"), errors)
        assertFalse(all(view).contains(content))
        redraw(standIn, view)
        assertTrue(events(standIn, "funnel_impression").isEmpty())
    }
}
