/*
 * An image ad callback that accepts any ad and action and does nothing.
 */
package com.ai.osmos.internal

internal object NoOpCallback : Function2<ImageAd, String, Unit> {
    override fun invoke(image: ImageAd, action: String) {}
}
