/*
 * Serves as an image-ad result callback that ignores both arguments.
 */
package com.ai.osmos.internal

internal class NoOpResultCallback : (ImageAd, String) -> Unit {
    override fun invoke(ad: ImageAd, value: String) {
        // no-op
    }
}
