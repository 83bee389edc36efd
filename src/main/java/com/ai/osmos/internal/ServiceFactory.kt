package com.ai.osmos.internal

/**
 * Reads scope, tracker and config from the cleaner on each invoke, so every call reflects the
 * cleaner's current values.
 */
internal class ServiceFactory(
  private val cleaner: AdSessionCleaner
) : () -> AdComponents {
  override fun invoke(): AdComponents {
    val scope = cleaner.coroutineScope
    val tracker = cleaner.adTracker
    val config = cleaner.config
    return AdComponents(scope, tracker, config)
  }
}
