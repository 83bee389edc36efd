/*
 * Drives the Compose banner view end to end under Robolectric. Each test fetches a banner from the
 * StandIn rule's server, composes it in a real ComponentActivity, and then steps frames until
 * views, semantics nodes or requests recorded by the server reach the expected state. The lists
 * clicks, loads and errors collect what the settings' callbacks report, so assertions can set them
 * against what the server received. offsetDp shifts all content down, and 1000 dp moves the ad out
 * of the window for the off-screen cases. show must run first in each test, because it sets
 * controller and returns the activity that the helpers read.
 */
package com.ai.osmos.compose

import android.content.ContextWrapper
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import com.ai.osmos.StandIn
import com.ai.osmos.ads.views.managers.BannerAdComposeSettings
import com.ai.osmos.compose.loaders.ImageLoaderCompose
import com.ai.osmos.compose.loaders.VideoLoaderCompose
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.video.registerAvcDecoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerAdViewComposeTest {
    /**
     * Before each test the rule starts a server and clears AdSession.SESSIONS. After each test it
     * calls OsmosSDK.shutdown and closes the server.
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * Filled by adClickListener in show. clickAd expects exactly one entry, holding the clicked
     * ad's uclid.
     */
    private val clicks = mutableListOf<Map<String, Any>>()
    /**
     * Filled by viewLoadListener, once per ad that the tests expect to load.
     */
    private val loads = mutableListOf<Map<String, Any>>()
    /**
     * Error codes passed to the settings' errorCallback. A successful render leaves it empty.
     */
    private val errors = mutableListOf<String>()

    /** Fetches the unit's banner as a host does, and composes it in a host activity's setContent. */
    private val offsetDp = mutableIntStateOf(0)
    /**
     * Set by show, and used by the video lifecycle test to pause and resume the activity.
     */
    private lateinit var controller: ActivityController<ComponentActivity>

    /**
     * Builds a new SDK on each call and fetches the ad unit with a null page type. assertNotNull
     * stops the test at once if the fetch gives nothing. copies repeats the one returned content
     * lambda inside a Box, so a single fetched ad is composed several times. wrap hands showAd a
     * ContextWrapper around the activity in place of the activity itself.
     */
    private fun show(adUnit: String, width: Int, labelGravity: Int? = null, copies: Int = 1, wrap: Boolean = false): ComponentActivity {
        val sdk = standIn.sdk()
        // runBlocking lets the test thread wait for the fetch before it builds the settings.
        val ad = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("cli-1", null, adUnit) }
        assertNotNull(ad)
        val settings = BannerAdComposeSettings(
            width = width, adLabelText = "Sponsored", adLabelAlignment = labelGravity,
            errorCallback = object : ErrorCallback {
                override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) { errors += errorCode }
            },
            adClickListener = { clicks += it }, viewLoadListener = { a, _ -> loads += a })
        // setup() takes the activity through create, start and resume, so the content is composed
        // in a resumed activity.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val content = sdk.bannerAdViewCompose().showAd(if (wrap) ContextWrapper(activity) else activity, ad!!, settings)
        // offsetDp is read inside the composition, so a later change recomposes and moves every
        // copy of the ad together.
        activity.setContent { Box(Modifier.offset(y = offsetDp.intValue.dp)) { repeat(copies) { content() } } }
        return activity
    }

    /**
     * Runs frames until the condition holds: the clock moves so Choreographer callbacks run, and Compose
     * and the window are laid out each time (under Robolectric an invalidated view gets no traversal, so
     * Compose's own layout and the views' pre-draw listeners would not run, as they do on a device when
     * it redraws).
     */
    private fun frames(activity: ComponentActivity, condition: () -> Boolean) =
        standIn.await { frame(activity); condition() }

    /**
     * One frame: measure and lay out the Compose root if there is one, request a window layout,
     * then advance the main looper by 16 ms so that due Choreographer and delayed callbacks run.
     */
    private fun frame(activity: ComponentActivity) {
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>().firstOrNull()?.measureAndLayoutForTest()
        activity.window.decorView.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /**
     * Collects every semantics node depth first from the unmerged tree. The unmerged tree keeps a
     * child's text in its own node, so it is not folded into a clickable parent.
     */
    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * Flattens the view tree in pre-order: the view itself, then the subtree of each child. A view
     * that is not a ViewGroup yields only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single fails the test unless exactly one node shows "Sponsored", so a missing or doubled
     * label is caught.
     */
    private fun label(activity: ComponentActivity) =
        nodes(activity).single { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Sponsored" } == true }

    /**
     * single needs exactly one clickable node, so only single-copy tests call this.
     */
    private fun clickable(activity: ComponentActivity) =
        nodes(activity).single { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /**
     * Matches each body the server recorded on /events by its text. Each recorded request that
     * names both funnel_impression and the uclid counts as one impression.
     */
    private fun impressions(uclid: String) = standIn.server.received("/events")
        .filter { it.toString().contains("funnel_impression") && it.toString().contains(uclid) }

    /** Clicks the ad through its semantics, and waits for the stand-in to record the click. */
    private fun clickAd(activity: ComponentActivity, uclid: String) {
        // Runs the OnClick action directly, with no touch event involved.
        clickable(activity).config[SemanticsActions.OnClick].action!!.invoke()
        // The click reaches /aclick asynchronously, so frames keep running until a request that
        // carries the uclid is recorded.
        assertTrue(frames(activity) { standIn.server.received("/aclick").any { it.toString().contains(uclid) } })
        assertEquals(listOf(uclid), clicks.map { it["uclid"] })
    }

    @Test
    fun imageAdIsComposedWithLabelClickAndOneImpression() {
        // BOTTOM or END combines two Gravity flags. The bounds checks below test both edges.
        val activity = show("banner_home_top", 320, labelGravity = Gravity.BOTTOM or Gravity.END)
        // Waits for an ImageView that has a drawable and a non-zero height, meaning it has loaded
        // and been laid out.
        assertTrue(frames(activity) { views(activity.window.decorView).any { it is ImageView && it.drawable != null && it.height > 0 } })
        // The label sits in the ad's bottom-end corner, as the settings' gravity asks.
        val ad = clickable(activity).boundsInRoot
        val tag = label(activity).boundsInRoot
        assertEquals(ad.right, tag.right, 6f) // the text's bounds are inside its 5 dp padding
        assertEquals(ad.bottom, tag.bottom, 6f)
        // A label narrower than the ad shows that it is not stretched across the banner.
        assertTrue(tag.width < ad.width)
        // The impression is sent asynchronously, so frames run until the server has recorded one.
        assertTrue(frames(activity) { impressions("uc-img-1").isNotEmpty() })
        assertEquals(listOf("uc-img-1"), loads.map { it["uclid"] })

        clickAd(activity, "uc-img-1")
        // The count is still one after the click and its frames, so neither clicking nor later
        // frames resend the impression.
        assertEquals(1, impressions("uc-img-1").size)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun videoAdIsComposedWithLabelClickAndOneImpression() {
        val activity = show("banner_video", 320)
        // Waits only for a PlayerView with a player attached and a height. This test registers no
        // decoder and never checks playback.
        assertTrue(frames(activity) { views(activity.window.decorView).any { it is PlayerView && it.player != null && it.height > 0 } })
        // Only checks that the label exists; its position is covered by the image test.
        label(activity)
        assertTrue(frames(activity) { impressions("uc-vid-1").isNotEmpty() })
        assertEquals(listOf("uc-vid-1"), loads.map { it["uclid"] })

        clickAd(activity, "uc-vid-1")
        assertEquals(1, impressions("uc-vid-1").size)
    }

    @Test
    fun videoPausesOffScreenAndWithItsActivityPlaysAgainOnReturnAndLeavesWithTheScreen() {
        // Called before show, as this is the one test that waits for the player to be playing.
        registerAvcDecoder()
        val activity = show("banner_video", 320, wrap = true) // a host's wrapped context, e.g. a themed one
        assertTrue(frames(activity) { views(activity.window.decorView).any { it is PlayerView && it.player?.isPlaying == true } })
        val view = views(activity.window.decorView).filterIsInstance<PlayerView>().single()
        // This one player instance is kept through every scroll and lifecycle step below.
        val player = view.player!!
        // A 1000 dp offset takes the ad off the window. The player must then drop playWhenReady,
        // which is a pause rather than a buffering state.
        offsetDp.intValue = 1000
        assertTrue(frames(activity) { !player.playWhenReady })
        offsetDp.intValue = 0
        assertTrue(frames(activity) { player.isPlaying })

        // No frames are run before the check, so the pause must take effect within the activity's
        // pause callbacks.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(frames(activity) { player.isPlaying })
        // Setting empty content disposes the composition. The view must then leave
        // VideoLoaderCompose.playerViews, the map of player views held by the loader's companion.
        activity.setContent { }
        assertTrue(frames(activity) { view !in VideoLoaderCompose.playerViews.values })
    }

    @Test
    fun sameVideoAdInTwoPlacesShowsAPlayerViewInEach() {
        // The same VideoAd composed twice must give two PlayerViews, each with a player and a
        // height. An Android view can have only one parent, so a single view could not fill both
        // places.
        val activity = show("banner_video", 320, copies = 2)
        assertTrue(frames(activity) { views(activity.window.decorView).count { it is PlayerView && it.player != null && it.height > 0 } == 2 })
    }

    @Test
    fun imageImpressionWaitsUntilTheAdIsOnScreen() {
        // Set before show, so the ad is off-screen from its first frame on.
        offsetDp.intValue = 1000
        // Keys that exist before this ad is shown, so state() picks out only the entry this ad
        // adds to the shared stateByKey.
        val before = ImageLoaderCompose.stateByKey.keys.toSet()
        val activity = show("banner_home_top", 320)
        val state = { ImageLoaderCompose.stateByKey.filterKeys { it !in before }.values.singleOrNull() }
        assertTrue(frames(activity) { state()?.isImageLoaded == true })
        // Ten more frames after the image has loaded, and the impression must still be untracked
        // while the ad is off-screen.
        repeat(10) { frame(activity) }
        assertTrue(state()!!.hasTrackedImpression == false && impressions("uc-img-1").isEmpty())

        offsetDp.intValue = 0
        assertTrue(frames(activity) { impressions("uc-img-1").isNotEmpty() })
        // Leaving the screen and coming back must not send a second impression, as the final count
        // of one confirms.
        offsetDp.intValue = 1000
        repeat(5) { frame(activity) }
        offsetDp.intValue = 0
        repeat(5) { frame(activity) }
        clickAd(activity, "uc-img-1")
        assertEquals(1, impressions("uc-img-1").size)
    }

    @Test
    fun imageThatFailsToLoadReachesTheErrorCallbackAndIsNeverCounted() {
        // Every /media/ request is answered with 404, so the image load fails.
        standIn.server.failWith("/media/", 404)
        val activity = show("banner_home_top", 320)
        assertTrue(frames(activity) { errors.isNotEmpty() })
        // A failed image sends no impression and is never reported through viewLoadListener.
        assertTrue(impressions("uc-img-1").isEmpty())
        assertTrue(loads.isEmpty())
    }
}
