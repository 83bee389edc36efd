/*
 * Passes each video action's ad map, type, time and duration unchanged to the composable's
 * actionListener, and does nothing when that listener is null.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class AdActionCallback(private val adActionSource: BannerAdViewComposeImpl) : (Map<String, Any?>, VideoActionType, Float, Int?) -> Unit {
    override fun invoke(adMap: Map<String, Any?>, actionType: VideoActionType, time: Float, duration: Int?) {
        adActionSource.actionListener?.invoke(adMap, actionType, time, duration)
    }
}
