/*
 * Keeps live OMID session wrappers in a singleton keyed by internalSessionId, with a parallel map
 * of insertion times. Each compound update runs under one lock so the two maps change together.
 * Eviction runs only after an add pushes the count above 50. It then drops only sessions marked
 * finished whose timestamp is more than 300000 ms (five minutes) old.
 */
package com.ai.osmos.internal

import java.util.concurrent.ConcurrentHashMap

internal class OmidSessionCache private constructor() {
    private val sessions = ConcurrentHashMap<String, AdSessionWrapper>()
    private val timestamps = ConcurrentHashMap<String, Long>()
    private val lock = Any()

    companion object {
        @JvmField
        val instance = OmidSessionCache()
        private const val MAX_CACHE_SIZE = 50
        private const val TTL_MILLIS = 5 * 60 * 1000

        // Removes finished sessions whose timestamp is older than the TTL
        private fun evictExpired(cache: OmidSessionCache) {
            synchronized(cache.lock) {
                val now = System.currentTimeMillis()
                cache.sessions.filter { (key, session) ->
                    val timestamp = cache.timestamps[key] ?: now
                    session.finished && (now - timestamp) > TTL_MILLIS
                }.forEach { (key, session) ->
                    session.cleanup()
                    cache.sessions.remove(key)
                    cache.timestamps.remove(key)
                }
            }
        }

    }

    fun addSession(session: AdSessionWrapper) {
        synchronized(lock) {
            // Adding the same id again replaces the wrapper and restarts its timestamp.
            timestamps[session.internalSessionId] = System.currentTimeMillis()
            sessions[session.internalSessionId] = session

            //check if cache is full
            if (sessions.size > MAX_CACHE_SIZE) {
                evictExpired(this);
            }
        }
    }

    fun removeSession(session: AdSessionWrapper?) {
        session?.let {
            synchronized(lock) {
                sessions.remove(it.internalSessionId)
                timestamps.remove(it.internalSessionId)
                try {
                    it.cleanup()
                } catch (e: Exception) {
                    // Cleanup failures are ignored
                }
            }
        }
    }

}
