package com.ai.osmos.internal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Restart lambda that calls [BannerAdViewComposeImpl.drawAdLabel] again with the captured
 * arguments when the composition is recomposed.
 */
internal class AdLabelRestartLambda(
  private val owner: BannerAdViewComposeImpl,
  private val label: String,
  private val gravity: Int?,
  private val modifier: Modifier,
) {
  @Composable
  operator fun invoke() {
    // Redraws with the same captured label, gravity and modifier; gravity may be null.
    owner.drawAdLabel(label = label, gravity = gravity, modifier = modifier)
  }
}
