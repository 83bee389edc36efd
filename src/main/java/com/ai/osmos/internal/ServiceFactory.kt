package com.ai.osmos.internal

/**
 * Reads scope, tracker and config from the source on each invoke, so every call reflects the
 * source's current values.
 */
internal class ServiceFactory(
  private val source: NativeAdComponents
) : () -> AdComponents {
  override fun invoke(): AdComponents {
    val cleaner = source
    val scope = cleaner.coroutineScope
    val tracker = cleaner.adTracker
    val config = cleaner.config
    return AdComponents(scope, tracker, config)
  }
}
