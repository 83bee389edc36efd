package com.ai.osmos.nativeads

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.PDAProductStyle
import com.ai.osmos.ads.views.interfaces.PDAAdHorizontalViewInterface
import com.ai.osmos.ads.views.interfaces.PDAAdVerticalViewInterface
import com.ai.osmos.ads.views.managers.PDAAdSettings
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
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

/** J17: the PDA of unit pda_pdp (a banner image and two products) fetched through adRenderer() and shown by pdaAdView(). */
@RunWith(RobolectricTestRunner::class)
class PdaAdViewsTest {
    @get:Rule val standIn = StandIn()

    private val activity = activity()
    private lateinit var sdk: OsmosSDK
    /**
     * Each entry joins the code and the message, so later checks can match on message text, as the
     * "style" check in the style loop does.
     */
    private val errors = mutableListOf<String>()
    private val onError = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) { errors += "$errorCode $errorMessage" }
    }

    private fun pdaAd(): Map<String, Any> {
        sdk = standIn.sdk()
        return runBlocking { sdk.adRenderer().fetchPdaAdWithAu("u-1", "PRODUCT", "pda_pdp") }!!
    }

    /**
     * The default ad argument runs pdaAd() before the body, and that call is what assigns sdk; a
     * caller passing its own ad must set sdk first, as the placeholder test does.
     */
    private fun showPda(
        type: NativeAdStyle,
        style: PDAAdCustomStyle = PDAAdCustomStyle(pdaProductStyle = PDAProductStyle.DEFAULT_VERTICAL),
        ad: Map<String, Any> = pdaAd()
    ): View {
        val view = sdk.pdaAdView().showAd(activity, ad, type,
            PDAAdSettings(width = 320, height = 200, pdaAdCustomStyle = style, errorCallback = onError))!!
        show(activity, view)
        return view
    }

    /**
     * single() fails on zero or several RecyclerViews, so every caller also asserts that the view
     * holds exactly one product list.
     */
    private fun products(view: View): RecyclerView = all(view).filterIsInstance<RecyclerView>().single()

    /** Banner and both products shown; a product tap reaches the item listener; the PDA click and the impressions are tracked once. */
    private fun showsBannerAndProducts(type: NativeAdStyle, tapped: Int, sku: String) {
        val view = showPda(type)
        val items = mutableListOf<Map<String, Any>>()
        val adClicks = mutableListOf<Map<String, Any>>()
        // The two interfaces declare their listeners separately, so each type is wired in its own
        // branch; a view of neither type gets no listeners and the item check below fails.
        when (view) {
            is PDAAdVerticalViewInterface -> { view.setAdItemClickListener { items += it }; view.setAdClickListener { m, _, _ -> adClicks += m } }
            is PDAAdHorizontalViewInterface -> { view.setAdItemClickListener { items += it }; view.setAdClickListener { m, _, _ -> adClicks += m } }
        }
        assertTrue(texts(view).toString(), standIn.await { texts(view).containsAll(listOf("Runner", "99.00", "120.00")) })
        assertEquals(2, products(view).adapter!!.itemCount)
        // The banner above the product list, or beside it.
        val side = if (type == NativeAdStyle.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // The banner and the product list share one LinearLayout parent, whose orientation decides
        // whether the banner sits above the list or beside it.
        assertEquals(side, (products(view).parent as LinearLayout).orientation)
        // The banner image, the PDA's own click target.
        assertTrue(standIn.await { all(view).any { it is ImageView && it.hasOnClickListeners() && it.isShown && it.width > 0 } })
        // The PDA's impression under its uclid, and each product's on screen under its own.
        assertTrue(standIn.await { events(standIn, "funnel_impression").containsAll(listOf("uc-pda-1", "uc-pda-p1")) })
        // The extra layout passes give visibility listeners more chances to fire, so a repeated
        // impression would show up in the distinct() check below.
        redraw(standIn, view)

        // A product card's tap reaches the item click listener with that product.
        val rows = products(view)
        // The tapped-th laid-out row is clicked through its first clickable view: row 1 gives
        // SKU-2 in the vertical test, row 0 gives SKU-1 in the horizontal one.
        all(rows.getChildAt(tapped)).first { it.hasOnClickListeners() }.performClick()
        assertEquals(sku, items.single()["skuId"])
        // A tap on the PDA itself reaches the ad click listener and is tracked under the PDA's uclid.
        all(view).first { it.hasOnClickListeners() }.performClick()
        assertEquals(1, adClicks.size)
        // The list must equal exactly one PDA uclid, so the earlier product tap must not have sent
        // a click under u-1.
        assertTrue(standIn.await { clicks(standIn) == listOf("uc-pda-1") })
        val impressions = events(standIn, "funnel_impression")
        assertEquals(impressions.distinct(), impressions)
        // The error list covers the whole flow, from the fetch to both taps.
        assertTrue(errors.toString(), errors.isEmpty())
    }

    @Test
    fun verticalPdaShowsBannerAboveProducts() {
        showsBannerAndProducts(NativeAdStyle.VERTICAL, tapped = 1, sku = "SKU-2")
    }

    @Test
    fun horizontalPdaShowsBannerBesideProducts() {
        showsBannerAndProducts(NativeAdStyle.HORIZONTAL, tapped = 0, sku = "SKU-1")
    }

    @Test
    fun productStyleChoosesEachProductCard() {
        // DEFAULT_HORIZONTAL: each product is a row with media beside the text.
        val horizontal = showPda(NativeAdStyle.VERTICAL, PDAAdCustomStyle(
            pdaProductStyle = PDAProductStyle.DEFAULT_HORIZONTAL, nativeAdLayoutType = NativeAdLayoutType.MEDIUM))
        assertTrue(standIn.await { texts(horizontal).containsAll(listOf("Runner", "Trail")) })
        assertTrue(mediaBesideText(products(horizontal), "Runner"))

        // DEFAULT_VERTICAL with LARGE: title and price, no brand.
        val large = showPda(NativeAdStyle.VERTICAL, PDAAdCustomStyle(
            pdaProductStyle = PDAProductStyle.DEFAULT_VERTICAL, nativeAdLayoutType = NativeAdLayoutType.LARGE))
        assertTrue(standIn.await { texts(large).contains("Runner") })
        assertFalse(texts(large).contains("Acme"))
        assertFalse(mediaBesideText(products(large), "Runner"))

        // productScrollDirection 0 lists the products horizontally.
        val sideways = showPda(NativeAdStyle.HORIZONTAL, PDAAdCustomStyle(
            pdaProductStyle = PDAProductStyle.DEFAULT_VERTICAL, productScrollDirection = 0))
        assertTrue(standIn.await { texts(sideways).contains("Runner") })
        // A productScrollDirection of 0 gives a LinearLayoutManager with RecyclerView.HORIZONTAL
        // orientation.
        assertEquals(RecyclerView.HORIZONTAL, (products(sideways).layoutManager as LinearLayoutManager).orientation)
        assertTrue(errors.toString(), errors.isEmpty())

        // CUSTOM_HORIZONTAL and no style are reported, and each row is left blank.
        for (style in listOf(PDAProductStyle.CUSTOM_HORIZONTAL, null)) {
            // Clearing first means each style's count and message check covers only its own view.
            errors.clear()
            val blank = showPda(NativeAdStyle.VERTICAL, PDAAdCustomStyle(pdaProductStyle = style))
            // At least two reports are awaited for the two products in the PDA, and every one of
            // them must mention the style.
            assertTrue(standIn.await { errors.size >= 2 })
            assertTrue(errors.toString(), errors.all { it.contains("style") })
            assertFalse(texts(blank).contains("Runner"))
        }
    }

    @Test
    fun anAdThePdaViewCannotShowLeavesAHiddenPlaceholder() {
        sdk = standIn.sdk()
        val product = runBlocking { sdk.adRenderer().fetchNativePlaHomePageAds("u-1", 1) }!!
        // Each layout type is paired with a native product ad and with an empty map, and neither
        // is a PDA the view can lay out.
        for (type in NativeAdStyle.values()) for (ad in listOf(product, emptyMap())) {
            val view = showPda(type, ad = ad) as android.view.ViewGroup
            redraw(standIn, view)
            // The result of await is ignored; the assertions below fail if no child ever appears.
            standIn.await { view.childCount > 0 }
            assertEquals(1, view.childCount)
            assertEquals(View.GONE, view.getChildAt(0).visibility)
        }
        // No impression may be sent for any of these placeholders.
        assertTrue(events(standIn, "funnel_impression").isEmpty())
    }
}
