/*
 * Builds a new OkHttpClient on each call, with a 10 s connect timeout, 30 s read and write
 * timeouts, and retry on connection failure turned on.
 */
package com.ai.osmos.internal

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()
    }
}
