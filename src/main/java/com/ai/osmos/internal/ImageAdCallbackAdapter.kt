/*
 * Wraps an image-ad callback and passes each image ad and cliUbid through to it unchanged.
 */
package com.ai.osmos.internal

internal class ImageAdCallbackAdapter(
    private val callback: Function2<ImageAd, String, Unit>
) : Function2<ImageAd, String, Unit> {
    override fun invoke(
        imageAd: ImageAd,
        cliUbid: String
    ) {
        callback.invoke(imageAd, cliUbid)
    }
}
