package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView

/**
 * Created to encapsulate the suspending placeholder attachment work for slider ads.
 * Falls back to the view's own context when no activity is given.
 */
internal class SliderLoadFailurePlaceholder(
  private val activity: Activity?,
  private val sliderView: SliderAdView
) {

  suspend operator fun invoke() {
    // A given activity is used instead of the view's own context for the placeholder.
    if (activity != null) {
      sliderView.addHiddenPlaceholder(activity)
    } else {
      sliderView.addHiddenPlaceholder(sliderView.context)
    }
  }
}
