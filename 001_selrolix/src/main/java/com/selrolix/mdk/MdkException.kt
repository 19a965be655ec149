/*
 * Defines the SDK's exceptions under one sealed root that extends SelroLixException, grouped into
 * operation-state, core, sensor, network and decompression branches. Because each branch is
 * sealed, callers can match its subtypes exhaustively with when. The companion object turns raw
 * failure reports into typed exceptions: a numeric core type goes through toCoreException, and an
 * ErrorCode goes through toNetworkException. Each mapper has an else arm that yields a catch-all
 * subtype (Core.Generic or BadResponse.Error), so neither one throws or returns null for an input
 * it does not list.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixException
import com.selrolix.mdk.sensor.ErrorCode

/**
 * Root of the hierarchy; cause defaults to null, so subclasses that never pass one carry no
 * underlying throwable.
 */
public sealed class MdkException(message: String, cause: Throwable? = null) : SelroLixException(message, cause) {
    /**
     * These parameterless subclasses fix their text, so every instance of one of them carries the
     * same message.
     */
    public class NotRunning : MdkException("Operation not running")
    public class Busy : MdkException("Another operation is running")
    public class MissingBuilding : MdkException("Missing building")
    public class MissingAuxiliary : MdkException("Missing auxiliary file")
    public class MissingTile : MdkException("Missing tile")
    public class InvalidCoordinates : MdkException("Invalid coordinates")
    /**
     * Core failures keep the raw type and code, so a handler can still read both numbers after the
     * subtype is chosen; no cause is forwarded, so these never wrap another throwable.
     */
    public sealed class Core(public val type: Int, public val code: Int, message: String) : MdkException(message) {
        /**
         * Generic is the subtype toCoreException returns for any type value that has no branch of
         * its own.
         */
        public class Generic(type: Int, code: Int, message: String) : Core(type, code, message)
        public class NotImplemented(type: Int, code: Int, message: String) : Core(type, code, message)
        public class ExternalLib(type: Int, code: Int, message: String) : Core(type, code, message)
        public class InvalidModule(type: Int, code: Int, message: String) : Core(type, code, message)
        public class MissingMap(type: Int, code: Int, message: String) : Core(type, code, message)
        public class OutOfMemory(type: Int, code: Int, message: String) : Core(type, code, message)
        public class TooManyIterations(type: Int, code: Int, message: String) : Core(type, code, message)
        public class Calibration(type: Int, code: Int, message: String) : Core(type, code, message)
        public class InvalidLocalizer(type: Int, code: Int, message: String) : Core(type, code, message)
        public class InvalidConfig(type: Int, code: Int, message: String) : Core(type, code, message)
        public class FileNotFound(type: Int, code: Int, message: String) : Core(type, code, message)
        public class ResourceNotFound(type: Int, code: Int, message: String) : Core(type, code, message)
        public class FileOpen(type: Int, code: Int, message: String) : Core(type, code, message)
        public class FileAccess(type: Int, code: Int, message: String) : Core(type, code, message)
        public class EndOfFile(type: Int, code: Int, message: String) : Core(type, code, message)
        public class FileEncrypt(type: Int, code: Int, message: String) : Core(type, code, message)
        public class InvalidFileVersion(type: Int, code: Int, message: String) : Core(type, code, message)
        public class Unsupported(type: Int, code: Int, message: String) : Core(type, code, message)
        public class ForbiddenFeature(type: Int, code: Int, message: String) : Core(type, code, message)
        public class FeatureAlreadyStarted(type: Int, code: Int, message: String) : Core(type, code, message)
        public class FeatureNotStarted(type: Int, code: Int, message: String) : Core(type, code, message)
        public class ContextGuard(type: Int, code: Int, message: String) : Core(type, code, message)
        public class AlreadyStarted(type: Int, code: Int, message: String) : Core(type, code, message)
        public class NotStarted(type: Int, code: Int, message: String) : Core(type, code, message)
        public class NotInitialized(type: Int, code: Int, message: String) : Core(type, code, message)
        public class ActivationFailed(type: Int, code: Int, message: String) : Core(type, code, message)
        public class ActivationExpired(type: Int, code: Int, message: String) : Core(type, code, message)
    }

    /**
     * Every sensor failure carries the sensor name; NotAvailable and NotAuthorized build their
     * message from it, while FetchFailed and InvalidData take a message from the caller.
     */
    public sealed class Sensor(public val sensorName: String, message: String) : MdkException(message) {
        public class NotAvailable(sensorName: String) : Sensor(sensorName, "Sensor not available: $sensorName")
        public class NotAuthorized(sensorName: String) : Sensor(sensorName, "Sensor not authorized: $sensorName")
        public class FetchFailed(sensorName: String, message: String) : Sensor(sensorName, message)
        /**
         * The Int timestamp is stored alongside the sensor name so the rejected reading can be
         * located.
         */
        public class InvalidData(public val timestamp: Int, sensorName: String, message: String) : Sensor(sensorName, message)
    }

    /**
     * In this branch, only ServerUnreachable and Untrusted forward a cause; Untrusted requires a
     * non-null one, while ServerUnreachable accepts null.
     */
    public sealed class Network(message: String, cause: Throwable? = null) : MdkException(message, cause) {
        public class NoInternet : Network("System offline")
        public class ServerUnreachable(cause: Throwable?) : Network("Unable to connect to SelroLix Server", cause)
        public class InvalidResponse : Network("Invalid response")
        /**
         * Sealed subgroup built by toNetworkException from an ErrorCode; each subtype keeps the
         * caller's message unchanged.
         */
        public sealed class BadResponse(message: String) : Network(message) {
            public class NotFound(message: String) : BadResponse(message)
            public class WrongId(message: String) : BadResponse(message)
            public class Failed(message: String) : BadResponse(message)
            public class Error(message: String) : BadResponse(message)
            public class Denied(message: String) : BadResponse(message)
            public class NotReady(message: String) : BadResponse(message)
        }
        public class Untrusted(message: String, cause: Throwable) : Network(message, cause)
        public class OfflineMode : Network("Offline mode enabled")
    }

    /**
     * Unlike the other direct subclasses, this one takes both a caller-supplied message and an
     * optional cause.
     */
    public class DecompressionFailed(message: String, cause: Throwable? = null) : MdkException(message, cause)
    public class Testing : MdkException("Testing")

    internal companion object {
        /**
         * Five ErrorCode values have dedicated classes, and every other value falls to
         * BadResponse.Error; for example NOT_READY with message "m" yields NotReady("m"), while
         * any unlisted code with "m" yields Error("m").
         */
        internal fun toNetworkException(code: ErrorCode, message: String): Network = when (code) {
            ErrorCode.NOT_FOUND -> Network.BadResponse.NotFound(message)
            ErrorCode.WRONG_ID -> Network.BadResponse.WrongId(message)
            ErrorCode.FAILED -> Network.BadResponse.Failed(message)
            ErrorCode.DENIED -> Network.BadResponse.Denied(message)
            ErrorCode.NOT_READY -> Network.BadResponse.NotReady(message)
            else -> Network.BadResponse.Error(message)
        }

        // Maps the numeric error type reported by the core to its exception class
        internal fun toCoreException(type: Int, code: Int, message: String): Core = when (type) {
            // Only type selects the branch; code and message are copied into whichever subtype is
            // built. For example, type 29 yields FileNotFound, while type 16 yields Generic. The
            // same happens for each unlisted value, such as 16 to 21, 24 to 27, 40 to 42 and 44 to
            // 55.
            10 -> Core.NotImplemented(type, code, message)
            11 -> Core.ExternalLib(type, code, message)
            12 -> Core.InvalidModule(type, code, message)
            13 -> Core.MissingMap(type, code, message)
            14 -> Core.OutOfMemory(type, code, message)
            15 -> Core.TooManyIterations(type, code, message)
            22 -> Core.Calibration(type, code, message)
            23 -> Core.InvalidLocalizer(type, code, message)
            28 -> Core.InvalidConfig(type, code, message)
            29 -> Core.FileNotFound(type, code, message)
            30 -> Core.ResourceNotFound(type, code, message)
            31 -> Core.FileOpen(type, code, message)
            32 -> Core.FileAccess(type, code, message)
            33 -> Core.EndOfFile(type, code, message)
            34 -> Core.FileEncrypt(type, code, message)
            35 -> Core.InvalidFileVersion(type, code, message)
            36 -> Core.Unsupported(type, code, message)
            37 -> Core.ForbiddenFeature(type, code, message)
            38 -> Core.FeatureAlreadyStarted(type, code, message)
            39 -> Core.FeatureNotStarted(type, code, message)
            43 -> Core.ContextGuard(type, code, message)
            56 -> Core.AlreadyStarted(type, code, message)
            57 -> Core.NotStarted(type, code, message)
            58 -> Core.NotInitialized(type, code, message)
            59 -> Core.ActivationFailed(type, code, message)
            60 -> Core.ActivationExpired(type, code, message)
            else -> Core.Generic(type, code, message)
        }
    }
}
