/*
 * Holds the listener and error-callback slots for a Compose banner ad, and draws its ad label as a
 * grey text chip placed by Android gravity inside a full-size box. The listener setters widen the
 * caller's function types to maps with nullable values before storing them. drawAdLabel turns a
 * gravity constant into a Compose alignment and lays the label out with it.
 */
package com.ai.osmos.internal

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ai.osmos.ads.views.interfaces.BannerAdViewComposeInterface
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

internal class BannerAdViewComposeImpl(val config: AdsConfig) : BannerAdViewComposeInterface {
    /**
     * Volatile, so a listener set on one thread is seen by readers on other threads. The public
     * setter stores it through an unchecked cast from a function that takes a map with non-null
     * values.
     */
    @Volatile @JvmField var adClickListener: ((Map<String, Any?>) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    override fun setAdClickListener(listener: (Map<String, Any>) -> Unit) {
        adClickListener = listener as (Map<String, Any?>) -> Unit
    }

    @JvmField var viewLoadListener: ((Map<String, Any?>, String) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    override fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit) {
        viewLoadListener = listener as (Map<String, Any?>, String) -> Unit
    }

    var actionListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? = null

    /**
     * clearErrorCallback sets this to null. It is volatile, like adClickListener, so a set or a
     * clear is visible across threads.
     */
    @Volatile internal var errorCallback: ErrorCallback? = null

    override fun setErrorCallback(callback: ErrorCallback) {
        errorCallback = callback
    }

    override fun clearErrorCallback() {
        errorCallback = null
    }

    @Composable
    fun drawAdLabel(
        label: String,
        gravity: Int?,
        modifier: Modifier = Modifier
    ) {
        // Gravity values map to their Compose alignment; unknown values fall back to top-start
        val alignment =
            when (gravity ?: (Gravity.TOP or Gravity.START)) {
                // A null gravity takes the top-start branch, which renders the same as the fallback.
                Gravity.CENTER -> Alignment.Center
                // Each case is an exact combined flag value, so only TOP|START matches here. For
                // example, Gravity.TOP alone matches no case and falls to the else branch.
                Gravity.TOP or Gravity.START -> Alignment.TopStart
                Gravity.TOP or Gravity.END -> Alignment.TopEnd
                Gravity.BOTTOM or Gravity.START -> Alignment.BottomStart
                Gravity.BOTTOM or Gravity.END -> Alignment.BottomEnd
                else -> Alignment.TopStart
            }

        Box(modifier = modifier.fillMaxSize(), contentAlignment = alignment) {
            Text(
                text = label,
                modifier = Modifier.background(Color(0x66808080)).padding(5.dp),
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
