package com.ai.osmos.internal

/**
 * Called once with the carousel ad's map when the first card of a carousel is bound.
 */
internal typealias CarouselViewLoadCallback = (Map<String, Any?>) -> Unit
