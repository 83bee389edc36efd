/*
 * Appends the exception's message to the builder and returns the whole text; a null message
 * appends "null".
 */
package com.ai.osmos.internal;

public abstract class ExceptionMessages {
    public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }
}
