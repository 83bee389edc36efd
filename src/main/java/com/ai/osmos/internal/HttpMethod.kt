package com.ai.osmos.internal

/**
 * The HTTP methods the SDK sends. [value] is the method name as it goes on the request.
 */
internal enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST")
}
