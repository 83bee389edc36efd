package com.ai.osmos.internal

/**
 * The ad base class under the name the Kotlin code uses; it is [AdConfig].
 */
typealias AdContent = AdConfig
