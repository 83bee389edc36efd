/*
 * Appends the exception's message to the builder, after any text it already holds, and returns the
 * builder's whole contents.
 */
package com.ai.osmos.internal

internal object ErrorMessages {
    fun buildErrorMessage(
        exception: Exception,
        builder: StringBuilder,
        errorMessage: String,
        statusCode: String,
        responseMessage: String
    ): String {
        return builder.apply {
            append(exception.message)
        }.toString()
    }
}
