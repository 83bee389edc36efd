/*
 * Wraps one OMID AdSession and forwards lifecycle, impression and media-player events to it,
 * creating the AdEvents and MediaEvents helpers lazily under a shared lock. The expected order is
 * start(), then loaded, impression and media events, then finish() or cleanup(). Once finished is
 * set, the event methods return without acting. Most failures are caught so they do not reach the
 * caller; addFriendlyObstruction rethrows, and the media methods catch only IllegalStateException.
 */
package com.ai.osmos.internal

import android.view.View
import com.iab.omid.library.osmosai.adsession.AdEvents
import com.iab.omid.library.osmosai.adsession.AdSession
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import com.iab.omid.library.osmosai.adsession.media.MediaEvents
import com.iab.omid.library.osmosai.adsession.media.Position
import com.iab.omid.library.osmosai.adsession.media.VastProperties

internal class AdSessionWrapper(
    adSession: AdSession,
    val internalSessionId: String
) {
    /**
     * Guards lazy helper creation and the start, finish and cleanup transitions; the event methods
     * read finished and adSession without holding it.
     */
    private val lock = Any()
    var adSession: AdSession? = adSession
    private var adEvents: AdEvents? = null
    /**
     * Exposed as a plain field for Java callers; getMediaEvents creates a new MediaEvents only
     * while this is null, so a value set from outside is reused.
     */
    @JvmField var mediaEvents: MediaEvents? = null
    private var started = false
    var finished = false
    /**
     * Must be set before start() for MediaEvents to be created during start; otherwise the media
     * methods create it on first use.
     */
    var mediaEventsEnabled = false

    /**
     * Creates AdEvents at most once, until cleanup() clears the field.
     */
    private fun getAdEvents(): AdEvents? = synchronized(lock) {
        if (adEvents == null) {
            adEvents = AdEvents.createAdEvents(adSession)
        }
        adEvents
    }

    private fun getMediaEvents(): MediaEvents? = synchronized(lock) {
        if (mediaEvents == null) {
            mediaEvents = MediaEvents.createMediaEvents(adSession)
        }
        mediaEvents
    }

    // Internal helper to validate session state before any operation
    fun checkSession(operation: String): Boolean {
        // A finished session is rejected quietly, before the null-session check runs.
        if (finished) return false
        if (adSession == null) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "$operation failed - adSession is null",
                    null
            )
            return false
        }
        return true
    }

    fun registerAdView(view: View) {
        if (!checkSession("registerAdView")) return
        try {
            adSession?.registerAdView(view)
        } catch (e: Exception) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "registerAdView failed: ${e.message}",
                    e
            )
        }
    }

    fun addFriendlyObstruction(view: View?, purpose: FriendlyObstructionPurpose?, reason: String?) {
        // A null view is ignored, and there is no finished check here; failures are rethrown to
        // the caller.
        if (view == null) return
        try {
            adSession?.addFriendlyObstruction(view, purpose, reason)
        } catch (e: Exception) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "addFriendlyObstruction FAILED: ${e.message}",
                    e
            )
            throw e
        }
    }

    fun sendLoaded(isStandalone: Boolean) {
        if (!checkSession("loaded")) return
        try {
            // A standalone ad reports VAST properties (non-skippable, autoplay true, STANDALONE
            // position); any other ad reports loaded with no properties.
            if (isStandalone) {
                val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(
                        true,
                        Position.STANDALONE
                )
                getAdEvents()?.loaded(vastProperties)
            } else {
                getAdEvents()?.loaded()
            }
        } catch (e: Exception) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "loaded failed: ${e.message}",
                    e
            )
        }
    }

    fun sendImpression() {
        if (!checkSession("beginToRenderImpression")) return
        try {
            getAdEvents()?.impressionOccurred()
        } catch (e: Exception) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "beginToRenderImpression failed: ${e.message}",
                    e
            )
        }
    }

    /**
     * Runs only once per wrapper; OMID expects the event helpers to exist before the session
     * starts, so they are created first.
     */
    fun start() {
        synchronized(lock) {
            if (!started) {
                getAdEvents()
                if (mediaEventsEnabled) {
                    getMediaEvents()
                }
                adSession?.start()
                started = true
            }
        }
    }

    fun finish() {
        synchronized(lock) {
            if (!finished) {
                try {
                    adSession?.finish()
                    finished = true
                } catch (e: Exception) {
                    ApiErrorException(
                            ErrorCode.UNKNOWN,
                            "finish failed: ${e.message}",
                            e
                    )
                    finished = true  // Mark finished even on error
                }
            }
        }
    }

    /**
     * Checks only finished, not a null session; an IllegalStateException marks the wrapper
     * finished, so later media calls stop early.
     */
    fun pausePlayer() {
        if (finished) return
        try {
            getMediaEvents()?.pause()
        } catch (e: IllegalStateException) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "playerPause failed - session may be finished: ${e.message}",
                    e
            )
            finished = true
        }
    }

    fun resumePlayer() {
        if (finished) return
        try {
            getMediaEvents()?.resume()
        } catch (e: IllegalStateException) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "playerResume failed - session may be finished: ${e.message}",
                    e
            )
            finished = true
        }
    }

    fun sendUserInteraction(interactionType: InteractionType) {
        if (!checkSession("adUserInteraction")) return
        try {
            // Unlike the other media methods, a failure here leaves finished unchanged, so later
            // events are still attempted.
            getMediaEvents()?.adUserInteraction(interactionType)
        } catch (e: IllegalStateException) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "adUserInteraction failed - session may be finished: ${e.message}",
                    e
            )
        }
    }

    fun sendVolumeChange(volume: Float) {
        if (!checkSession("volumeChange")) return
        try {
            getMediaEvents()?.volumeChange(volume)
        } catch (e: IllegalStateException) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "volumeChange failed - session may be finished: ${e.message}",
                    e
            )
            finished = true
        }
    }

    fun sendSkipped() {
        if (!checkSession("playerSkipped")) return
        try {
            getMediaEvents()?.skipped()
        } catch (e: IllegalStateException) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "playerSkipped failed - session may be finished: ${e.message}",
                    e
            )
            finished = true
        }
    }

    fun sendComplete() {
        // Like pausePlayer, this skips checkSession and depends on finished alone.
        if (finished) return
        try {
            getMediaEvents()?.complete()
        } catch (e: IllegalStateException) {
            ApiErrorException(
                    ErrorCode.UNKNOWN,
                    "playerComplete failed - session may be finished: ${e.message}",
                    e
            )
            finished = true
        }
    }

    /**
     * Finishes the session if needed, then drops every reference; finish() takes the same lock
     * again, which works because JVM monitors are reentrant.
     */
    fun cleanup() {
        synchronized(lock) {
            try {
                if (!finished) {
                    finish()
                }
                adEvents = null
                mediaEvents = null
                adSession = null
            } catch (e: Exception) {
                ApiErrorException(
                        ErrorCode.UNKNOWN,
                        "cleanup failed: ${e.message}",
                        e
                )
            }
        }
    }
}
