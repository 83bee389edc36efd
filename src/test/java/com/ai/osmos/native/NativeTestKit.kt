package com.ai.osmos.nativeads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ai.osmos.StandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** What the native and PDA tests share: a real Activity to show a view in, and readers of its tree and of the stand-in. */
internal object NativeTestKit {
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Puts the view on screen, as a host app's layout would. */
    fun show(activity: Activity, view: View) {
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
    }

    fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    /** The texts the user sees. */
    fun texts(v: View): List<String> =
        all(v).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }

    /** The uclids of the events of one name sent for the user u-1 (the tests fetch as u-1). */
    fun events(standIn: StandIn, name: String): List<String> =
        standIn.server.received("/events").filter { it.path == "/events" && it.body.isNotEmpty() }
            .map { it.json() }.filter { it.optString("event_name") == name && it.optString("cli_ubid") == "u-1" }
            .map { it.optString("uclid") }

    /** The uclids of the clicks sent for the user u-1. */
    fun clicks(standIn: StandIn): List<String> =
        standIn.server.received("/aclick").map { it.json() }.filter { it.optString("cli_ubid") == "u-1" }.map { it.optString("uclid") }

    /** Whether a card in the tree lays its media beside the text that holds the name (a horizontal card). */
    fun mediaBesideText(v: View, name: String): Boolean = all(v).filterIsInstance<LinearLayout>().any {
        it.orientation == LinearLayout.HORIZONTAL && it.childCount >= 2 &&
            all(it.getChildAt(0)).any { m -> m is ImageView } && texts(it.getChildAt(1)).contains(name)
    }

    /** Draws the tree a few more times, so that a listener that would fire again has the chance. */
    fun redraw(standIn: StandIn, v: View) {
        repeat(3) { v.requestLayout(); v.invalidate(); shadowOf(Looper.getMainLooper()).idle() }
    }
}
