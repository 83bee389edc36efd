package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

/**
 * Forwards each video action to the source's listener as it is at call time; does nothing while
 * that listener is null.
 */
internal class AdActionCallback(private val adActionSource: BannerAdViewComposeImpl) : (Map<String, Any?>, VideoActionType, Float, Int?) -> Unit {
    override fun invoke(arg1: Map<String, Any?>, arg2: VideoActionType, arg3: Float, arg4: Int?) {
        adActionSource.actionListener?.invoke(arg1, arg2, arg3, arg4)
    }
}
