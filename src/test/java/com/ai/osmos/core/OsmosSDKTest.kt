/*
 * Checks the global-instance lifecycle of OsmosSDK through the error codes of ApiErrorException.
 * globalInstance fails before buildGlobalInstance and again after shutdown. A second
 * buildGlobalInstance is refused while one is live, and build makes separate instances that leave
 * the global one in place. tearDown shuts the SDK down after each test, so no global instance
 * leaks into the next test.
 */
package com.ai.osmos.core

import com.ai.osmos.internal.ApiErrorException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OsmosSDKTest {

    @After
    fun tearDown() = OsmosSDK.shutdown()

    /**
     * Returns the code of the ApiErrorException that the block throws. If nothing is thrown, fail
     * throws AssertionError, and the last throw exists only to satisfy the String return type.
     */
    private fun errorCodeOf(block: () -> Unit): String {
        try {
            block()
        } catch (e: ApiErrorException) {
            return e.errorCode
        }
        fail("expected an ApiErrorException")
        throw AssertionError()
    }

    @Test
    fun globalInstanceStartsOnceAndStopsOnShutdown() {
        assertEquals("NOT_INITIALIZED", errorCodeOf { OsmosSDK.globalInstance() })
        OsmosSDK.clientId("10001").buildGlobalInstance()
        val global = OsmosSDK.globalInstance()
        assertSame(global, OsmosSDK.globalInstance())

        // The refused call leaves the first instance as the global one.
        assertEquals("ALREADY_INITIALIZED", errorCodeOf { OsmosSDK.clientId("10002").buildGlobalInstance() })
        assertSame(global, OsmosSDK.globalInstance())

        OsmosSDK.shutdown()
        assertEquals("NOT_INITIALIZED", errorCodeOf { OsmosSDK.globalInstance() })
        // After shutdown a new global instance can be built, and it is a different object.
        OsmosSDK.clientId("10003").buildGlobalInstance()
        assertNotSame(global, OsmosSDK.globalInstance())
    }

    @Test
    fun buildGivesAStandaloneInstance() {
        OsmosSDK.clientId("10001").buildGlobalInstance()
        val global = OsmosSDK.globalInstance()
        val standalone = OsmosSDK.clientId("20002").build()
        assertNotSame(global, standalone)
        assertSame(global, OsmosSDK.globalInstance())
    }

    @Test
    fun builderWithoutClientIdIsRefused() {
        // Both build paths check for a missing client id, and the refused global build leaves no
        // instance behind.
        assertEquals("MISSING_CLIENT_ID", errorCodeOf { OsmosSDK.Companion.Builder().build() })
        assertEquals("MISSING_CLIENT_ID", errorCodeOf { OsmosSDK.Companion.Builder().buildGlobalInstance() })
        assertEquals("NOT_INITIALIZED", errorCodeOf { OsmosSDK.globalInstance() })
    }
}
