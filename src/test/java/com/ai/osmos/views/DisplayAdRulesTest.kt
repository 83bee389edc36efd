/*
 * Checks the rules the display views share. These are which crt values each view accepts, how the
 * settings' dp sizes become pixel layout params, when the interstitial's close button appears, and
 * what happens to ads that cannot be shown. Most cases reuse the banner_home_top image ad, altered
 * through copy() to change its crt, URL or close delay. Each case waits with settled or
 * isHiddenPlaceholder, so that a shown ad and a refused one both end the wait before the assertion
 * tells them apart.
 */
package com.ai.osmos.views

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import android.os.Looper
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.ads.views.managers.SliderAdSettings
import com.ai.osmos.internal.CarouselAd
import com.ai.osmos.internal.ImageAd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The rules the display views rest on: the creative-name (crt) check, sizing from the settings, and what a view
 * does with an ad it can't show. The screen is 800x1200 dp at density 2 (1600x2400 px), so dp and px differ.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp-xhdpi")
class DisplayAdRulesTest {
    @get:Rule val standIn = StandIn()

    /**
     * Lazy, so nothing is built before the rule has been applied.
     */
    private val sdk by lazy { standIn.sdk() }
    /**
     * One activity is shared by every case in a test; each banner replaces the previous content.
     */
    private val activity by lazy { newActivity() }
    /** The stand-in's banner_home_top image ad: 320x50 dp, crt osmos_sdk/image/v1/banner_320x50. */
    private val image by lazy { runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("cli-1", null, "banner_home_top") }!!["ad"] as ImageAd }
    /**
     * Wraps a copy under the "ad" key, the map shape showAd takes, so a case changes one field and
     * keeps the rest of the fetched ad.
     */
    private fun imageWith(crt: String = image.crt, url: String = image.elements.value) =
        mapOf<String, Any>("ad" to image.copy(crt = crt, elements = image.elements.copy(value = url)))

    /**
     * setContentView attaches the view, replacing the previous case's view.
     */
    private fun banner(ad: Map<String, Any>, settings: BannerAdSettings = BannerAdSettings()): View =
        sdk.bannerAdView().showAd(activity, ad, settings)!!.also { activity.setContentView(it) }

    /** Waits until the view either holds a loaded image or has fallen back to its placeholder. */
    private fun settled(view: View) = standIn.await { loadedImages(view).isNotEmpty() || isHiddenPlaceholder(view) }

    @Test
    fun onlyVersionOneAndTwoCreativesOfTheViewsKindAreShown() {
        // The version is matched regardless of case (V2 passes); only v1 and v2 of the view's own
        // kind are shown, so image/v3, carousel and html are refused by the banner.
        for ((crt, shown) in listOf("osmos_sdk/image/v1/x" to true, "osmos_sdk/image/V2/x" to true,
                "osmos_sdk/image/v3/x" to false, "osmos_sdk/carousel/v1/x" to false, "osmos_sdk/html/v1/x" to false)) {
            val view = banner(imageWith(crt = crt))
            // settled is also true for a refused ad, so the wait ends either way and the next line
            // decides which it was.
            assertTrue(crt, settled(view))
            assertEquals(crt, shown, loadedImages(view).isNotEmpty())
        }

        val carousel = runBlocking { sdk.adRenderer().fetchCarouselAdWithAu("cli-1", null, "carousel_home") }!!["ad"] as CarouselAd
        for ((crt, shown) in listOf("osmos_sdk/carousel/V2/x" to true, "osmos_sdk/image/v1/x" to false)) {
            // Rebuilds the carousel ad with only crt changed; every other constructor argument
            // comes from the fetched ad.
            val ad = with(carousel) { CarouselAd(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, elements, cliUbid) }
            val view = sdk.carouselAdView().showAd(activity, mapOf("ad" to ad), CarouselAdSettings())!!
            activity.setContentView(view)
            // A shown carousel is recognised by its RecyclerView rather than by a loaded image.
            assertTrue(crt, standIn.await { viewsOf<RecyclerView>(view).isNotEmpty() || isHiddenPlaceholder(view) })
            assertEquals(crt, shown, viewsOf<RecyclerView>(view).isNotEmpty())
        }

        val wrong = imageWith(crt = "osmos_sdk/html/v1/x")
        // The interstitial and the slider still return a view for a refused ad, which becomes the
        // placeholder, and no dialog or overlay opens.
        val popup = sdk.interstitialAdView().showAd(activity, wrong, InterstitialAdSettings())!!
        val slider = sdk.sliderAdView().showAd(activity, wrong, SliderAdSettings())!!
        assertTrue(standIn.await { isHiddenPlaceholder(popup) && isHiddenPlaceholder(slider) })
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(viewsOf<InAppPIPView>(activity.window.decorView).isEmpty())
    }

    @Test
    fun viewsTakeTheRequestedSizeOrFollowTheAdsAspectRatio() {
        // Confirms that the qualifier gives 1600 px across, so the expected numbers below are
        // pixels at density 2.
        assertEquals(1600, Resources.getSystem().displayMetrics.widthPixels)
        // Banner image: requested dp as px, capped at the screen; a missing side fills or wraps.
        for ((size, expected) in listOf((320 to 50) to (640 to 100), (320 to null) to (640 to WRAP_CONTENT),
                (null to 50) to (MATCH_PARENT to 100), (null to null) to (MATCH_PARENT to WRAP_CONTENT), (1000 to 50) to (1600 to 100))) {
            // For example, 320x50 dp gives 640x100 px, and 1000 dp wide would be 2000 px, which is
            // capped at the 1600 px screen.
            val view = banner(imageWith(), BannerAdSettings(width = size.first, height = size.second))
            assertTrue(settled(view))
            val params = loadedImages(view).single().layoutParams
            assertEquals("banner $size", expected, params.width to params.height)
        }
        // Interstitial window width: with one side asked, the other follows the ad's 320:50 ratio.
        for ((size, expectedWidth) in listOf((300 to 100) to 600, (200 to null) to 400, (null to 25) to 320, (null to null) to 640)) {
            // Both sides asked: 300 dp gives 600 px; 200 dp wide gives 400 px; 25 dp high gives 25
            // x 320 / 50 = 160 dp, so 320 px; with neither, the ad's own 320 dp gives 640 px.
            sdk.interstitialAdView().showAd(activity, imageWith(), InterstitialAdSettings(width = size.first, height = size.second))
            assertTrue(standIn.await { ShadowDialog.getLatestDialog()?.isShowing == true })
            // The window is sized once the image has loaded.
            standIn.await { ShadowDialog.getLatestDialog().window!!.attributes.width == expectedWidth }
            // The wait above is not asserted, so a width that never changes fails here with the
            // size in the message.
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("interstitial $size", expectedWidth, dialog.window!!.attributes.width)
            dialog.dismiss()
            // reset clears Robolectric's record of dialogs, so getLatestDialog in the next case
            // cannot return this one.
            ShadowDialog.reset()
        }
        // Slider: width only keeps the width and wraps the height; height only spans the screen.
        val decor = activity.window.decorView
        for ((size, expected) in listOf((200 to 100) to (400 to 200), (200 to null) to (400 to WRAP_CONTENT),
                (null to 50) to (1600 to 100), (null to null) to (640 to WRAP_CONTENT))) {
            // 200x100 dp gives 400x200 px; width alone wraps the height; height 50 alone spans the
            // 1600 px screen at 100 px high; neither gives 640 px wide with a wrapped height.
            sdk.sliderAdView().showAd(activity, imageWith(), SliderAdSettings(width = size.first, height = size.second))
            assertTrue(standIn.await { viewsOf<InAppPIPView>(decor).isNotEmpty() })
            val slider = viewsOf<InAppPIPView>(decor).single()
            assertEquals("slider $size", expected, slider.layoutParams.width to slider.layoutParams.height)
            // Closing each slider through its button removes it, so single() in the next case
            // finds only the new one.
            viewsOf<ImageButton>(slider).single().performClick()
        }
        // Carousel: cards of 300x250 dp (6:5); the list takes the asked size, a missing side follows the ratio.
        val carousel = runBlocking { sdk.adRenderer().fetchCarouselAdWithAu("cli-1", null, "carousel_home") }!!
        // Cards are 300x250 dp, a 6:5 ratio: 200 dp wide gives 400 px and 400 x 5 / 6 = 333 px
        // high; 100 dp high gives 200 px and 200 x 6 / 5 = 240 px wide; neither gives the card's
        // own 600x500 px.
        for ((size, expected) in listOf((300 to 200) to (600 to 400), (200 to null) to (400 to 333),
                (null to 100) to (240 to 200), (null to null) to (600 to 500))) {
            val view = sdk.carouselAdView().showAd(activity, carousel, CarouselAdSettings(width = size.first, height = size.second))!!
            activity.setContentView(view)
            assertTrue(standIn.await { viewsOf<RecyclerView>(view).isNotEmpty() })
            val params = viewsOf<RecyclerView>(view).single().layoutParams
            assertEquals("carousel $size", expected, params.width to params.height)
        }
    }

    @Test
    fun interstitialCloseButtonAppearsAfterTheAdsDelay() {
        // closeButtonSec on the ad's elements sets the delay in seconds.
        val ad = image.copy(elements = image.elements.copy(closeButtonSec = 2))
        sdk.interstitialAdView().showAd(activity, mapOf("ad" to ad), InterstitialAdSettings())
        assertTrue(standIn.await { ShadowDialog.getLatestDialog()?.isShowing == true })
        val close = viewsOf<ImageButton>(ShadowDialog.getLatestDialog().window!!.decorView).single()
        assertEquals(View.INVISIBLE, close.visibility)
        // Moves the main looper's clock two seconds forward and runs whatever falls due, so the
        // button must be visible by the end of the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, close.visibility)
    }

    @Test
    fun anAdThatCantBeShownLeavesThePlaceholderOrReportsTheFailedLoad() {
        val errors = Errors()
        // A .svg URL leaves the banner as the hidden placeholder.
        val svg = banner(imageWith(url = image.elements.value.replace(".png", ".svg")), BannerAdSettings(errorCallback = errors))
        assertTrue(standIn.await { isHiddenPlaceholder(svg) })

        val missing = banner(imageWith(url = image.elements.value.replace("banner.png", "missing.png")), BannerAdSettings(errorCallback = errors))
        // errors is shared by both banners, and only one code is expected across the two.
        assertTrue(standIn.await { errors.codes.isNotEmpty() })
        assertEquals(listOf("ERROR_UNSUPPORTED_IMAGE_FORMAT"), errors.codes)
        assertTrue(loadedImages(missing).isEmpty())

        // A multi-ad carousel handed a single ad (not a list) shows the placeholder.
        val multi = sdk.multiAdCarouselView().showAd(activity, imageWith(), CarouselAdSettings())!!
        // Passing a single ad's map where a list is expected leaves the multi-ad view as the
        // placeholder.
        assertTrue(standIn.await { isHiddenPlaceholder(multi) })
    }

    @Test
    fun multiAdCarouselShowsAUnitThatServesOneAd() {
        // A count of 1 makes the server return one ad for the unit.
        val ads = runBlocking { sdk.adRenderer().fetchMultiAdCarouselWithAu("cli-1", null, "multi_home", 1) }!!
        val view = sdk.multiAdCarouselView().showAd(activity, ads, CarouselAdSettings(width = 300, height = 200))!!
        activity.setContentView(view)
        assertTrue(standIn.await { loadedImages(view).isNotEmpty() })
        assertEquals(1, viewsOf<RecyclerView>(view).single().adapter!!.itemCount)
    }
}
