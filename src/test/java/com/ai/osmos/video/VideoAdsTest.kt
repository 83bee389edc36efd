/*
 * Plays the video ad that ad unit "banner_video" returns, in banner and PIP views inside a
 * Robolectric ComponentActivity. The tests check the player setup, the events sent to the StandIn
 * server, the action listener calls, and the OMID AdSession event log. setUp registers a decoder
 * so ExoPlayer can decode the clip, fetches the ad once and starts the activity; each test then
 * shows that ad. Playback only moves forward when playUntil idles the main looper, so anything
 * about playing or quartiles waits on it. Arriving requests are polled with standIn.await.
 * session() expects AdSession.SESSIONS to hold exactly one session.
 */
package com.ai.osmos.video

import android.view.ViewGroup
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.interfaces.PIPAdViewInterface
import com.ai.osmos.ads.views.managers.PIPAdSettings
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.core.OsmosSDK
import com.iab.omid.library.osmosai.adsession.AdSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** J8 and J13 with the stand-in's video clip, and J18: the quartile events, video actions and OMID media events. */
@RunWith(RobolectricTestRunner::class)
class VideoAdsTest {
    /**
     * Gives the SDK, the server and await.
     */
    @get:Rule val standIn = StandIn()
    private lateinit var sdk: OsmosSDK
    /**
     * The fetched ad map; its "ad" entry is a VideoAd whose elements value is the clip URL.
     */
    private lateinit var ad: Map<String, Any>
    private lateinit var controller: ActivityController<ComponentActivity>
    /**
     * A getter, so it always returns the activity of the current controller.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // Must run before any player is built, or ExoPlayer finds no decoder for the clip.
        registerAvcDecoder()
        sdk = standIn.sdk()
        // The !! fails the test at once if no ad came back.
        ad = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("cli-1", null, "banner_video") }!!
        // setup() moves the activity through create, start and resume, so shown views attach;
        // later steps go on with pause, stop and destroy.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    }

    /**
     * The clip URL the player should load.
     */
    private fun url() = (ad["ad"] as com.ai.osmos.internal.VideoAd).elements.value

    /**
     * Returns the banner's root view and its ExoPlayer. listen runs before the view is attached,
     * so a listener sees the first events.
     */
    private fun showBanner(listen: (BannerAdViewInterface) -> Unit = {}): Pair<ViewGroup, ExoPlayer> {
        val view = sdk.bannerAdView().showAd(activity, ad, BannerAdSettings(width = 320, height = 180))!! as ViewGroup
        listen(view as BannerAdViewInterface)
        // In the host's layout, as a host app places a banner.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        // The PlayerView gets its player only after the banner is attached, so this is polled.
        assertTrue(standIn.await { playerViewIn(view)?.player != null })
        return view to playerViewIn(view)!!.player as ExoPlayer
    }

    /**
     * single() fails if more than one session was created.
     */
    private fun session() = AdSession.SESSIONS.single()

    @Test
    fun bannerVideoPlaysTheAdsClipMutedAndReportsEachQuartile() {
        val percents = mutableListOf<Int?>()
        // The fourth callback argument is the percent; null values are kept too.
        val (_, player) = showBanner { it.setActionListener { _, _, _, percent -> percents += percent } }
        assertEquals(url(), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The banner starts muted (volume 0) and set to play.
        assertEquals(0f, player.volume)
        assertTrue(player.playWhenReady)

        // Runs until four progress events and OMID's complete, and fails after the default 30 s.
        assertTrue(playUntil { standIn.events("funnel_video_progress").size >= 4 && session().events.contains("complete") })
        // Start, then 25, 50 and 75 % of the 4 s clip. The 100 % report needs a poll (every 250 ms) within
        // the last 5 %, which a clip this short may pass between two polls; OMID's complete is sent on the end either way.
        val progress = standIn.events("funnel_video_progress").take(4)
        // video_view_sec 0, 1, 2 and 3 are 0, 25, 50 and 75 % of the 4 s clip.
        assertEquals(listOf(0, 1, 2, 3), progress.map { it.getInt("video_view_sec") })
        progress.forEach { assertEquals("uc-vid-1", it.getString("uclid")); assertEquals(4, it.getInt("video_duration_sec")) }
        assertEquals(listOf(0, 25, 50, 75), percents.take(4))
        // The exact order is checked, so a missing, repeated or reordered OMID call fails.
        assertEquals(listOf("start", "loaded:autoplay=true", "impression", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete"), session().events)
        // One impression, even though the view was checked many times while playing.
        assertEquals(1, standIn.events("funnel_impression").size)
    }

    @Test
    fun bannerMuteTapChangesTheVolumeOnceAndReportsTheAction() {
        val (view, player) = showBanner()
        // Records only the volume changes after this point.
        val volumes = VolumeLog().also { player.addListener(it) }
        assertTrue(playUntil { player.isPlaying })
        // The mute button is the only ImageButton among the PlayerView's siblings.
        val mute = (playerViewIn(view)!!.parent as ViewGroup).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .filterIsInstance<ImageButton>().single()
        mute.performClick()
        // One change to 1: the banner starts muted, so one tap unmutes once and is reported as
        // "unmute".
        assertEquals(listOf(1f), volumes.volumes)
        assertTrue(standIn.await { standIn.events("funnel_video_action").isNotEmpty() })
        assertEquals("unmute", standIn.events("funnel_video_action").single().getString("action_type"))
        assertTrue(session().events.contains("volumeChange:1.0"))
    }

    @Test
    fun pipFloatsAtItsCoordinatesMutesOnceAndCloseReleasesThePlayerAndEndsTheSession() {
        // Width and height are in dp and scaled by density, while the coordinates are used as
        // pixels, as checked below: x 30, y 40, width 200 × density.
        sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 200, height = 120, coordinates = Coordinates(30, 40)))
        val decor = activity.window.decorView as ViewGroup
        // The PIP view is added to the window's decor view, not to the content view.
        assertTrue(standIn.await { allViews(decor).any { it is InAppPIPView } })
        val pip = allViews(decor).filterIsInstance<InAppPIPView>().single()
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(30f, 40f, 200 * density, 120 * density), listOf(pip.x, pip.y, pip.width.toFloat(), pip.height.toFloat()))
        // The PIP view's own player, whose release is checked after closing.
        val player = pip.player!!
        assertTrue(standIn.await { player.currentMediaItem != null })
        assertEquals(url(), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        val volumes = VolumeLog().also { player.addListener(it) }
        // The first quartile must be reached before the mute tap.
        assertTrue(playUntil { player.isPlaying && session().events.contains("firstQuartile") })

        // The PIP also starts muted, so one tap gives a single change to 1 and "unmute".
        pip.muteButton.performClick()
        assertEquals(listOf(1f), volumes.volumes)
        assertTrue(standIn.await { standIn.events("funnel_video_action").isNotEmpty() })
        assertEquals("unmute", standIn.events("funnel_video_action").single().getString("action_type"))

        // Closing releases the player, removes the view and ends the session with skipped then
        // finish, and sends a second action, "close".
        pip.closeButton.performClick()
        assertTrue(player.isReleased)
        assertFalse(allViews(decor).contains(pip))
        assertTrue(session().finished)
        assertEquals(listOf("volumeChange:1.0", "skipped", "finish"), session().events.takeLast(3))
        assertTrue(standIn.await { standIn.events("funnel_video_action").size == 2 })
        assertEquals("close", standIn.events("funnel_video_action")[1].getString("action_type"))
    }

    @Test
    fun pipAskedForAHeightAndOneNonZeroCoordinateKeepsTheAdsRatioAndFloatsThere() {
        // No width is given, and a zero x doesn't stop the view from being placed at (0, 40).
        sdk.pipAdView().showAd(activity, ad, PIPAdSettings(height = 100, coordinates = Coordinates(0, 40)))
        val decor = activity.window.decorView as ViewGroup
        assertTrue(standIn.await { allViews(decor).any { it is InAppPIPView && it.height > 0 } })
        val pip = allViews(decor).filterIsInstance<InAppPIPView>().single()
        assertEquals(listOf(0f, 40f), listOf(pip.x, pip.y))
        // The width follows from the ad's 640:360 ratio, within 0.02; for example a height of 100
        // dp gives about 178 dp of width.
        assertEquals(640f / 360, pip.width.toFloat() / pip.height, 0.02f)
    }

    @Test
    fun pipFullscreenMovesTheVideoToAnOverlayAndItsCloseBringsItBack() {
        val actions = mutableListOf<VideoActionType>()
        val pipAd = sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 200, height = 120))!!
        (pipAd as PIPAdViewInterface).setActionListener { _, type, _, _ -> actions += type }
        val decor = activity.window.decorView as ViewGroup
        assertTrue(standIn.await { allViews(decor).any { it is InAppPIPView } })
        val pip = allViews(decor).filterIsInstance<InAppPIPView>().single()
        assertTrue(playUntil { pip.player!!.isPlaying })

        // Fullscreen moves the PlayerView into an overlay attached straight to the decor view at
        // full width, hides the PIP with GONE, reports FULLSCREEN and logs an OMID player state
        // change.
        pip.fullscreenButton.performClick()
        val overlay = playerViewIn(decor)!!.parent as ViewGroup
        assertEquals(listOf(decor, View.GONE, ViewGroup.LayoutParams.MATCH_PARENT), listOf(overlay.parent, pip.visibility, overlay.layoutParams.width))
        assertTrue(VideoActionType.FULLSCREEN in actions)
        assertTrue("playerStateChange:FULLSCREEN" in session().events)

        // The overlay's child at index 1 is tapped as its close button; the PlayerView goes back
        // into the PIP, which is visible again, and MINIMIZE is reported.
        overlay.getChildAt(1).performClick()
        assertEquals(pip, playerViewIn(decor)!!.parent)
        assertEquals(View.VISIBLE, pip.visibility)
        assertEquals(VideoActionType.MINIMIZE, actions.last())
    }

    @Test
    fun pipShownAgainEndsTheOldSessionAndMeasuresTheNewOne() {
        val pipAd = sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 200, height = 120))!! as PIPAdViewInterface
        // Waits for the first session to start before loading again.
        assertTrue(standIn.await { AdSession.SESSIONS.size == 1 && AdSession.SESSIONS[0].started })
        // Loads the same ad again into the same PIP view.
        pipAd.loadAd(ad, activity)
        assertTrue(standIn.await { AdSession.SESSIONS.size == 2 })
        val (old, new) = AdSession.SESSIONS
        // The old session is finished and the new one is started and open; it then also gets
        // quartile events.
        assertEquals(listOf(true, true, false), listOf(old.finished, new.started, new.finished))
        assertTrue(playUntil { "firstQuartile" in new.events })
    }

    @Test
    fun pipShownAgainFromFullscreenLeavesOnlyTheNewPipAndItsVideo() {
        val pipAd = sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 200, height = 120))!! as PIPAdViewInterface
        val decor = activity.window.decorView as ViewGroup
        assertTrue(standIn.await { allViews(decor).any { it is InAppPIPView } })
        // Enters fullscreen before loading again, so the overlay exists at that moment.
        allViews(decor).filterIsInstance<InAppPIPView>().single().fullscreenButton.performClick()
        pipAd.loadAd(ad, activity)
        assertTrue(standIn.await { AdSession.SESSIONS.size == 2 })
        // One PIP view is left and the only PlayerView is inside it, so the overlay and its player
        // are gone.
        val pip = allViews(decor).filterIsInstance<InAppPIPView>().single()
        assertEquals(pip, allViews(decor).filterIsInstance<PlayerView>().single().parent)
    }

    @Test
    fun offScreenBannerWaitsMutedAndStartsOnlyOnceScrolledIntoView() {
        // Shown below a 3000 px spacer in a ScrollView, so the banner starts off screen.
        val view = sdk.bannerAdView().showAd(activity, ad, BannerAdSettings(width = 320, height = 180))!!
        val scroll = ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(View(activity), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3000))
                addView(view)
            })
        }
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(scroll)
        // The media item is set even while the banner is off screen.
        assertTrue(standIn.await { playerViewIn(view)?.player?.currentMediaItem != null })
        val player = playerViewIn(view)!!.player as ExoPlayer
        // Runs 2 s with a condition that never holds, only to let time pass.
        playUntil(seconds = 2) { false }
        // Off screen: not playing, still muted, and no impression sent.
        assertEquals(listOf(false, 0f, 0), listOf(player.isPlaying, player.volume, standIn.events("funnel_impression").size))
        assertTrue(session().events.none { it == "impression" || it == "resume" })

        // Scrolls by the spacer's height, which brings the banner into view.
        scroll.scrollTo(0, 3000)
        scroll.requestLayout() // Robolectric draws no frame for a scroll alone; a device would
        // Once visible it plays and sends exactly one impression.
        assertTrue(playUntil { player.isPlaying && standIn.events("funnel_impression").size == 1 })
        // Starting playback keeps the banner muted.
        assertEquals(0f, player.volume)
    }

    @Test
    fun stoppingTheActivityEndsTheSessionAndStopsReportingDestroyingReleasesThePlayer() {
        val (_, player) = showBanner()
        assertTrue(playUntil { session().events.contains("firstQuartile") })
        // Pausing and stopping the activity ends the session with pause, skipped and finish.
        controller.pause().stop()
        assertTrue(session().finished)
        assertEquals(listOf("pause", "skipped", "finish"), session().events.takeLast(3))
        val sent = standIn.events("funnel_video_progress").size
        // After the stop, 2 s of clock send no more progress events.
        playUntil(seconds = 2) { false }
        assertEquals(sent, standIn.events("funnel_video_progress").size)
        assertFalse(player.isPlaying)
        // The player is still alive after stop and is released only on destroy.
        controller.destroy()
        assertTrue(player.isReleased)
    }
}
