/*
 * An extension composable on ImageLoaderCompose that passes all six arguments unchanged, in the
 * same order, to the loader's ImageAd composable, adding no state or logic of its own.
 */
package com.ai.osmos.internal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ai.osmos.compose.loaders.ImageLoaderCompose
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Re-invokes the ImageAd composable with the given arguments
 */
@Composable
internal fun ImageLoaderCompose.AdLoaderComposable(
    ad: ImageAd,
    showLabel: String,
    modifier: Modifier,
    onError: ErrorCallback?,
    onItemClick: ((Map<String, Any?>) -> Unit)?,
    onLoadedAd: ((Map<String, Any?>, String) -> Unit)?
) {
    ImageAd(ad, showLabel, modifier, onError, onItemClick, onLoadedAd)
}
