/*
 * Shows the banner, the interstitial and the slider with the banner_home_top image ad in a fresh
 * activity and checks what a host app sees. That covers the label and where it sits, one load
 * callback, one impression request, and a click that reaches both the listener and the server. For
 * the popups it also covers how closing ends the ad. The banner test checks the order of OMID
 * session events, and the interstitial test checks that closing finishes that session.
 */
package com.ai.osmos.views

import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.ads.views.interfaces.InterstitialAdViewInterface
import com.ai.osmos.ads.views.interfaces.SliderAdViewInterface
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.ads.views.managers.SliderAdSettings
import com.iab.omid.library.osmosai.adsession.AdSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J8 banner, J10 interstitial and J14 slider with an image creative, as a host app shows them. */
@RunWith(RobolectricTestRunner::class)
class DisplayAdViewsTest {
    @get:Rule val standIn = StandIn()

    private val sdk by lazy { standIn.sdk() }
    /**
     * The !! fails the test at once if the unit yields nothing.
     */
    private fun bannerAd() = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("cli-1", null, "banner_home_top") }!!
    private fun impressions() = standIn.server.received("/events").filter { it.json().optString("event_name") == "funnel_impression" }
    private fun clicks() = standIn.server.received("/aclick")

    @Test
    fun bannerShowsImageWithLabelTracksOneImpressionAndTheClick() {
        val activity = newActivity()
        val view = sdk.bannerAdView().showAd(activity, bannerAd(),
            BannerAdSettings(width = 320, height = 50, adLabelText = "Sponsored", adLabelAlignment = Gravity.END))!!
        val clicked = mutableListOf<Map<String, Any>>()
        var loads = 0
        (view as BannerAdViewInterface).setAdClickListener { clicked += it }
        view.setViewLoadListener { _, _ -> loads++ }
        // The banner is returned detached; setting it as content attaches it before the waits
        // below.
        activity.setContentView(view)

        assertTrue(standIn.await { loadedImages(view).isNotEmpty() && impressions().isNotEmpty() })
        val label = viewsOf<TextView>(view).single()
        assertEquals("Sponsored", label.text)
        assertEquals(Gravity.END, (label.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(1, loads)
        assertEquals("uc-img-1", impressions().single().json().getString("uclid"))
        // Exactly one session, with events in this order: start, loaded, then impression.
        assertEquals(listOf("start", "loaded", "impression"), AdSession.SESSIONS.single().events)

        loadedImages(view).single().performClick()
        assertTrue(standIn.await { clicks().isNotEmpty() })
        assertEquals("uc-img-1", clicked.single()["uclid"])
        assertEquals("uc-img-1", clicks().single().json().getString("uclid"))
        // The click leaves the impression count at one.
        assertEquals(1, impressions().size)
    }

    @Test
    fun interstitialShowsImageInAPopupAndItsCloseButtonEndsIt() {
        val activity = newActivity()
        // The interstitial opens its own dialog; the returned view is used only to attach
        // listeners.
        val view = sdk.interstitialAdView().showAd(activity, bannerAd(),
            InterstitialAdSettings(width = 300, height = 100, alignment = Gravity.BOTTOM, adLabelText = "Ad"))!!
        val clicked = mutableListOf<Map<String, Any>>()
        val actions = mutableListOf<Any>()
        var loads = 0
        (view as InterstitialAdViewInterface).setAdClickListener { clicked += it }
        view.setViewLoadListener { _, _ -> loads++ }
        // Records only the action argument; after the close button the test expects a single
        // CLOSE.
        view.setActionListener { _, action, _, _ -> actions += action }

        assertTrue(standIn.await { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        assertTrue(standIn.await { loadedImages(root).isNotEmpty() && impressions().isNotEmpty() })
        // The settings' alignment becomes the dialog window's gravity.
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        // Only the non-empty TextView is taken, so empty ones in the popup do not break single().
        assertEquals("Ad", viewsOf<TextView>(root).single { it.text.isNotEmpty() }.text)
        assertEquals(1, loads)

        loadedImages(root).single().performClick()
        assertTrue(standIn.await { clicks().isNotEmpty() })
        assertEquals("uc-img-1", clicked.single()["uclid"])

        viewsOf<ImageButton>(root).single().performClick()
        // The wait's result is not asserted; assertFalse reports the failure instead.
        standIn.await { !dialog.isShowing }
        assertFalse(dialog.isShowing)
        assertEquals(listOf("CLOSE"), actions.map { it.toString() })
        // Closing must finish the one OMID session.
        assertTrue(AdSession.SESSIONS.single().finished)
        assertEquals(1, impressions().size)
    }

    @Test
    fun sliderShowsImageOverTheActivityAndClosingRemovesOnlyIt() {
        val activity = newActivity()
        val hostContent = TextView(activity)
        activity.setContentView(hostContent)
        val decor = activity.window.decorView as ViewGroup
        // The slider is placed over the activity by showAd itself; the returned view only takes
        // listeners.
        val view = sdk.sliderAdView().showAd(activity, bannerAd(),
            SliderAdSettings(width = 200, height = 100, coordinates = Coordinates(10, 20), adLabelText = "Ad"))!!
        val clicked = mutableListOf<Map<String, Any>>()
        var loads = 0
        (view as SliderAdViewInterface).setAdClickListener { clicked += it }
        view.setViewLoadListener { _, _ -> loads++ }

        assertTrue(standIn.await { viewsOf<InAppPIPView>(decor).isNotEmpty() })
        val slider = viewsOf<InAppPIPView>(decor).single()
        // The slider's parent is the decor view itself, not the content frame that holds
        // hostContent.
        assertSame(decor, slider.parent)
        assertTrue(standIn.await { loadedImages(slider).isNotEmpty() && impressions().isNotEmpty() })
        assertEquals("uc-img-1" to "cli-1", impressions().single().json().let { it.getString("uclid") to it.getString("cli_ubid") })
        assertEquals(200 to 100, slider.layoutParams.width to slider.layoutParams.height)
        // Coordinates(10, 20) become the slider's x and y.
        assertEquals(10f to 20f, slider.x to slider.y)
        assertEquals("Ad", viewsOf<TextView>(slider).single().text)
        assertEquals(1, loads)

        // A tap on the image reaches the slider's own touch handling.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, 50f, 0))
        // This click comes from the down and up pair dispatched to the slider, not from
        // performClick.
        assertTrue(standIn.await { clicks().isNotEmpty() })
        assertEquals("uc-img-1", clicked.single()["uclid"])
        // One click request, and still one impression.
        assertEquals(1 to 1, clicks().size to impressions().size)

        viewsOf<ImageButton>(slider).single().performClick()
        standIn.await { slider.parent == null }
        assertNull(slider.parent)
        // Closing removes only the slider; the host's content stays attached.
        assertTrue(hostContent.isAttachedToWindow)
    }
}
