/*
 * Shows each ad view that takes a video creative in a Robolectric activity and checks that a
 * player under it holds the server's clip and keeps playing until progress events reach the
 * server. Every test fetches an ad through the SDK's renderer and shows it. It then hands
 * assertPlaysClip a lambda that finds the tree to search, because the popup, the slider overlay
 * and the carousel lists each put the player in a different place.
 */
package com.ai.osmos.video

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.ads.views.managers.SliderAdSettings
import com.ai.osmos.core.OsmosSDK
import com.iab.omid.library.osmosai.adsession.AdSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J10, J14, J11 and J12 with a video creative: each gets a PlayerView whose ExoPlayer
 * plays the ad's clip and reports its progress; the popup's OMID session gets the media events. */
@RunWith(RobolectricTestRunner::class)
class VideoViewsTest {
    @get:Rule val standIn = StandIn()
    private lateinit var sdk: OsmosSDK
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        // Called first in setUp, before the SDK, the activity or any player exists.
        registerAvcDecoder()
        sdk = standIn.sdk()
        // setup() takes the activity through create, start and resume, so views added to it get
        // attached and laid out.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /**
     * The !! fails the test at once if the banner_video unit yields nothing, instead of passing
     * null into showAd.
     */
    private fun videoAd() = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("cli-1", null, "banner_video") }!!
    /**
     * Rebuilt on each read from the server's host, since the port is chosen when the server
     * starts; it must equal the player's media URI exactly.
     */
    private val clip get() = "https://${standIn.server.host()}/media/ad.mp4"

    /** Waits for a player in the tree with the clip, then plays it to its first quartile, reported to the stand-in. */
    private fun assertPlaysClip(root: () -> View?) {
        // root is evaluated again on each poll, because the dialog or overlay may not exist yet;
        // the wait ends only once a PlayerView under it has a current media item.
        assertTrue(standIn.await { root()?.let { playerViewIn(it)?.player?.currentMediaItem } != null })
        val player = playerViewIn(root()!!)!!.player as ExoPlayer
        assertEquals(clip, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The condition holds only while the player is playing and the server has recorded at
        // least two funnel_video_progress events.
        assertTrue(playUntil { player.isPlaying && standIn.events("funnel_video_progress").size >= 2 })
    }

    @Test
    fun interstitialVideoPlaysTheClipInItsPopup() {
        sdk.interstitialAdView().showAd(activity, videoAd(), InterstitialAdSettings(width = 300, height = 200))
        assertPlaysClip { ShadowDialog.getLatestDialog()?.window?.decorView }
        // single() also fails if the popup opened more or fewer than one OMID session; containsAll
        // ignores order and any extra events.
        assertTrue(AdSession.SESSIONS.single().events.containsAll(listOf("impression", "start", "firstQuartile")))
    }

    @Test
    fun sliderVideoPlaysTheClipOverTheActivity() {
        sdk.sliderAdView().showAd(activity, videoAd(), SliderAdSettings(width = 200, height = 120))
        // The slider puts its InAppPIPView into the activity's decor view, so the search starts
        // there rather than at the returned view.
        assertPlaysClip { allViews(activity.window.decorView).firstOrNull { it is InAppPIPView } }
    }

    @Test
    fun carouselVideoCardPlaysTheClip() {
        val ad = runBlocking { sdk.adRenderer().fetchCarouselAdWithAu("cli-1", null, "carousel_home") }!!
        val view = sdk.carouselAdView().showAd(activity, ad, CarouselAdSettings(width = 300, height = 250))!!
        // The carousel view comes back detached, so it is added to the content frame before its
        // list can lay out any cards.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        assertTrue(standIn.await { allViews(view).any { it is RecyclerView } })
        // Brings index 2 into view so that card gets bound; the test relies on that card holding
        // the video.
        allViews(view).filterIsInstance<RecyclerView>().single().scrollToPosition(2)
        assertPlaysClip { view }
    }

    @Test
    fun multiAdVideoCardPlaysTheClip() {
        val ads = runBlocking { sdk.adRenderer().fetchMultiAdCarouselWithAu("cli-1", null, "multi_home", 3) }!!
        val view = sdk.multiAdCarouselView().showAd(activity, ads, CarouselAdSettings(width = 300, height = 250))!!
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        assertTrue(standIn.await { allViews(view).any { it is RecyclerView } })
        // Here the video is expected at index 1 of the three ads asked for.
        allViews(view).filterIsInstance<RecyclerView>().single().scrollToPosition(1)
        assertPlaysClip { view }
    }
}
