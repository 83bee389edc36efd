package com.ai.osmos.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ai.osmos.utils.error.ErrorCallback
import org.robolectric.Robolectric

/** Every view in the tree under [root], root first. */
fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

inline fun <reified T : View> viewsOf(root: View): List<T> = allViews(root).filterIsInstance<T>()

/** The ad images (not the icon buttons) under [root] that hold a loaded picture. */
fun loadedImages(root: View): List<ImageView> = viewsOf<ImageView>(root).filter { it !is ImageButton && it.drawable != null }

/** True when [view] holds only the hidden placeholder that a view shows for an ad it can't show. */
fun isHiddenPlaceholder(view: View): Boolean = view is ViewGroup && view.childCount == 1 &&
    view.getChildAt(0).let { it is TextView && it.visibility == View.GONE && it.text.isEmpty() }

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** An error callback that keeps the codes it was told. */
class Errors : ErrorCallback {
    val codes = mutableListOf<String>()
    override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
        codes += errorCode
    }
}
