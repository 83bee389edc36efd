package com.ai.osmos.internal

/**
 * Reads scope, tracker and config from the components on each invoke, so every call reflects the
 * components' current values.
 */
internal class AdComponentsFactory(
  private val components: NativeAdComponents
) : () -> AdComponents {
  override fun invoke(): AdComponents {
    val scope = components.coroutineScope
    val tracker = components.adTracker
    val config = components.config
    return AdComponents(scope, tracker, config)
  }
}
