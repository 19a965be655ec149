/*
 * Pins the mapping from core error types and server error codes to MdkException subclasses, and
 * the JSON names that ErrorCode is decoded from. Each table is checked entry by entry, and values
 * outside the core table are checked to fall back to the generic class.
 */
package com.selrolix.mdk

import com.selrolix.mdk.sensor.ErrorCode
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Each test compares Java classes with assertSame, so a subclass of the expected exception fails
 * too.
 */
class MdkExceptionTest {
    @Test
    fun coreMapping() {
        // The listed types skip ranges such as 16 to 21, and those gaps are tested below as
        // unknown.
        val expected = mapOf(
            10 to MdkException.Core.NotImplemented::class.java,
            11 to MdkException.Core.ExternalLib::class.java,
            12 to MdkException.Core.InvalidModule::class.java,
            13 to MdkException.Core.MissingMap::class.java,
            14 to MdkException.Core.OutOfMemory::class.java,
            15 to MdkException.Core.TooManyIterations::class.java,
            22 to MdkException.Core.Calibration::class.java,
            23 to MdkException.Core.InvalidLocalizer::class.java,
            28 to MdkException.Core.InvalidConfig::class.java,
            29 to MdkException.Core.FileNotFound::class.java,
            30 to MdkException.Core.ResourceNotFound::class.java,
            31 to MdkException.Core.FileOpen::class.java,
            32 to MdkException.Core.FileAccess::class.java,
            33 to MdkException.Core.EndOfFile::class.java,
            34 to MdkException.Core.FileEncrypt::class.java,
            35 to MdkException.Core.InvalidFileVersion::class.java,
            36 to MdkException.Core.Unsupported::class.java,
            37 to MdkException.Core.ForbiddenFeature::class.java,
            38 to MdkException.Core.FeatureAlreadyStarted::class.java,
            39 to MdkException.Core.FeatureNotStarted::class.java,
            43 to MdkException.Core.ContextGuard::class.java,
            56 to MdkException.Core.AlreadyStarted::class.java,
            57 to MdkException.Core.NotStarted::class.java,
            58 to MdkException.Core.NotInitialized::class.java,
            59 to MdkException.Core.ActivationFailed::class.java,
            60 to MdkException.Core.ActivationExpired::class.java,
        )
        for ((type, cls) in expected) {
            // The same code 7 and message are passed for every type, so the test shows that type,
            // code and message are each kept in their own field.
            val e = MdkException.toCoreException(type, 7, "m$type")
            assertSame("type $type", cls, e::class.java)
            assertEquals(type, e.type)
            assertEquals(7, e.code)
            assertEquals("m$type", e.message)
        }
        // Negative, zero, gap values and one past the highest known type, 60, must all give
        // Core.Generic.
        for (type in listOf(-1, 0, 16, 21, 55, 61)) {
            assertSame("type $type", MdkException.Core.Generic::class.java, MdkException.toCoreException(type, 1, "")::class.java)
        }
    }

    @Test
    fun networkMapping() {
        val expected = mapOf(
            ErrorCode.NOT_FOUND to MdkException.Network.BadResponse.NotFound::class.java,
            ErrorCode.WRONG_ID to MdkException.Network.BadResponse.WrongId::class.java,
            ErrorCode.FAILED to MdkException.Network.BadResponse.Failed::class.java,
            ErrorCode.DENIED to MdkException.Network.BadResponse.Denied::class.java,
            ErrorCode.NOT_READY to MdkException.Network.BadResponse.NotReady::class.java,
        )
        // Comparing with ErrorCode.entries makes the test fail when a code is added without a
        // mapping here.
        assertEquals(ErrorCode.entries.toSet(), expected.keys)
        for ((code, cls) in expected) {
            val e = MdkException.toNetworkException(code, "msg")
            // The exact BadResponse subclass is required.
            assertSame(code.name, cls, e::class.java)
            assertEquals("msg", e.message)
        }
    }

    @Test
    fun errorCodeWireNames() {
        // JSON string literals, quotes included; some wire names differ from the constant names,
        // e.g. "DeviceIdMismatch" decodes to WRONG_ID.
        val wire = mapOf(
            "\"NotFound\"" to ErrorCode.NOT_FOUND,
            "\"DeviceIdMismatch\"" to ErrorCode.WRONG_ID,
            "\"Failed\"" to ErrorCode.FAILED,
            "\"DeviceDenied\"" to ErrorCode.DENIED,
            "\"NotReady\"" to ErrorCode.NOT_READY,
        )
        // Decoding uses the serializer alone, with no other Json settings.
        for ((json, code) in wire) assertEquals(code, Json.decodeFromString(ErrorCode.serializer(), json))
    }
}
