package com.ai.osmos.internal

internal object ErrorMessages {
    fun buildErrorMessage(
        event: Exception,
        builder: StringBuilder,
        errorMessage: String,
        statusCode: String,
        responseMessage: String
    ): String {
        // Appends to the caller's builder, so earlier text stays. A null message appends "null".
        return builder.apply {
            append(event.message)
        }.toString()
    }
}
