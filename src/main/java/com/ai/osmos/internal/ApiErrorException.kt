package com.ai.osmos.internal

/**
 * Represents an error condition with an error code and a message.
 *
 * @param errorCode The machine-readable error code that classifies the failure.
 * @param errorMessage The human-readable description of the error.
 * @param cause The optional underlying `Throwable` that triggered this exception. MAY be `null`.
 */
class ApiErrorException(
    @JvmField val errorCode: String,
    @JvmField val errorMessage: String,
    cause: Throwable?
) : Exception("$errorCode: $errorMessage", cause) {

    /**
     * Convenience constructor for creating an [ApiErrorException] from a predefined [ErrorCode].
     * The `code` and `message` properties are taken from the provided error.
     *
     * @param error The predefined [ErrorCode].
     */
    constructor(error: ErrorCode) :
            this(error.code, error.message, null)

    /**
     * Creates an exception for a specific [ErrorCode] type, specifying a custom
     * human-readable message and an underlying cause.
     *
     * @param error The [ErrorCode] representing the error type.
     * @param customMessage The message used instead of the default message of the `error`.
     * @param cause The optional underlying exception that caused this error.
     */
    constructor(
        error: ErrorCode,
        customMessage: String,
        cause: Throwable?
    ) : this(
        error.code,
        customMessage,
        cause
    )

    /**
     * Creates an exception for a specific [ErrorCode] type, specifying a custom
     * human-readable message and no underlying cause.
     *
     * @param error The [ErrorCode] representing the error type.
     * @param customMessage The message used instead of the default message of the `error`.
     */
    constructor(
        error: ErrorCode,
        customMessage: String
    ) : this(
        error.code,
        customMessage,
        null
    )
}
