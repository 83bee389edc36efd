/*
 * Declares an interface with no methods, fields or constants.
 */
package com.ai.osmos.internal;

public interface MarkerInterface {
}
