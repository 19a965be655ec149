package com.selrolix.mdk

import com.selrolix.mdk.private_.d5

/**
 * Root of every error this package defines. Being abstract, only the nested subclasses can be
 * thrown, so catching SelroLixException handles all of them.
 */
abstract class SelroLixException(message: String, cause: Throwable? = null): Exception(message, cause) {
    class InvalidArgument(message: String): SelroLixException(message)
    class NotAllowed(message: String): SelroLixException(message)

    class ActivationDenied: SelroLixException("Activation denied")
    class ActivationFailed(cause: Throwable? = null): SelroLixException("Activation failed", cause)
    class ActivationRequired: SelroLixException("Activation required")
    class AlreadyInitialized: SelroLixException("Already initialized")
    class Busy: SelroLixException("Another operation is running")
    class DecompressionFailed(message: String, cause: Throwable? = null): SelroLixException(message, cause)
    class Impossible: SelroLixException("Impossible exception")
    class MissingBuilding: SelroLixException("Missing building")
    class MissingAuxiliary: SelroLixException("Missing auxiliary file")
    class MissingTile: SelroLixException("Missing tile")
    class InvalidContext: SelroLixException("Invalid context")
    class InvalidCoordinates: SelroLixException("Invalid coordinates")
    class InvalidLicense: SelroLixException("This feature is not included in your current license")
    class NotInitialized: SelroLixException("Not initialized")
    class NotRunning: SelroLixException("Operation not running")
    class Testing: SelroLixException("Testing")
    class UpgradeRequired: SelroLixException("Upgrade required")

    /**
     * Core errors keep the raw type and code so callers can tell apart cases that share a
     * subclass, such as every value mapped to Generic. They take no cause; they are built from
     * numbers and a message only.
     */
    abstract class Core(
        val type: Int,
        val code: Int,
        message: String
    ): SelroLixException(message) {
        class ContextGuard(type: Int, code: Int, message: String): Core(type, code, message)
        class NotImplemented(type: Int, code: Int, message: String): Core(type, code, message)
        class ExternalLib(type: Int, code: Int, message: String): Core(type, code, message)
        class InvalidModule(type: Int, code: Int, message: String): Core(type, code, message)
        class MissingMap(type: Int, code: Int, message: String): Core(type, code, message)
        class OutOfMemory(type: Int, code: Int, message: String): Core(type, code, message)
        class TooManyIterations(type: Int, code: Int, message: String): Core(type, code, message)

        class InvalidConfig(type: Int, code: Int, message: String): Core(type, code, message)
        class Calibration(type: Int, code: Int, message: String): Core(type, code, message)
        class InvalidLocalizer(type: Int, code: Int, message: String): Core(type, code, message)

        class FileNotFound(type: Int, code: Int, message: String): Core(type, code, message)
        class ResourceNotFound(type: Int, code: Int, message: String): Core(type, code, message)
        class FileOpen(type: Int, code: Int, message: String): Core(type, code, message)
        class FileAccess(type: Int, code: Int, message: String): Core(type, code, message)
        class EndOfFile(type: Int, code: Int, message: String): Core(type, code, message)
        class FileEncrypt(type: Int, code: Int, message: String): Core(type, code, message)
        class InvalidFileVersion(type: Int, code: Int, message: String): Core(type, code, message)

        class ForbiddenFeature(type: Int, code: Int, message: String): Core(type, code, message)

        class FeatureAlreadyStarted(type: Int, code: Int, message: String): Core(type, code, message)
        class FeatureNotStarted(type: Int, code: Int, message: String): Core(type, code, message)
        class AlreadyStarted(type: Int, code: Int, message: String): Core(type, code, message)
        class NotStarted(type: Int, code: Int, message: String): Core(type, code, message)

        class NotInitialized(type: Int, code: Int, message: String): Core(type, code, message)
        class Unsupported(type: Int, code: Int, message: String): Core(type, code, message)
        class ActivationFailed(type: Int, code: Int, message: String): Core(type, code, message)
        class ActivationExpired(type: Int, code: Int, message: String): Core(type, code, message)

        class Generic(type: Int, code: Int, message: String): Core(type, code, message)
    }

    abstract class Network(
        message: String,
        cause: Throwable? = null
    ): SelroLixException(message, cause) {
        /**
         * Unlike the other network errors, the cause here is required and cannot be null.
         */
        class Untrusted(message: String, cause: Throwable): Network(message, cause)
        class NoInternet: Network("System offline")
        class OfflineMode: Network("Offline mode enabled")
        class ServerUnreachable(cause: Throwable?): Network("Unable to connect to SelroLix Server", cause)
        class InvalidResponse: Network("Invalid response")
        /**
         * The message combines both values, e.g. api "activate" and status "503" give "Call to
         * activate failed: 503".
         */
        class ServerError(api: String, status: String): Network("Call to $api failed: $status")
        /**
         * BadResponse subclasses carry only a message and no cause; toNetworkException picks one
         * from a d5 value.
         */
        abstract class BadResponse(message: String): Network(message) {
            class NotFound(message: String): BadResponse(message)
            class Failed(message: String): BadResponse(message)
            class NotReady(message: String): BadResponse(message)
            class Denied(message: String): BadResponse(message)
            class WrongId(message: String): BadResponse(message)
            class Error(message: String): BadResponse(message)
        }
    }

    /**
     * sensorName is exposed as a property so handlers can react per sensor without parsing the
     * message.
     */
    abstract class Sensor(
        val sensorName: String,
        message: String
    ): SelroLixException(message) {
        class NotAvailable(sensorName: String): Sensor(sensorName, "Sensor not available: $sensorName")
        class NotAuthorized(sensorName: String): Sensor(sensorName, "Sensor not authorized: $sensorName")
        class FetchFailed(sensorName: String, message: String): Sensor(sensorName, message)

        /**
         * The timestamp is an Int kept apart from the message, so it can be read without parsing
         * text.
         */
        class InvalidData(val timestamp: Int, sensorName: String, message: String): Sensor(sensorName, message)
    }

    companion object {
        // d5 --> Network
        internal fun toNetworkException(code: d5, message: String): Network {
            // Any d5 value not listed here becomes BadResponse.Error, so the result is never null
            // and callers can always throw it.
            return when (code) {
                d5.Failed -> Network.BadResponse.Failed(message)
                d5.DeviceDenied -> Network.BadResponse.Denied(message)
                d5.DeviceIdMismatch -> Network.BadResponse.WrongId(message)
                d5.NotFound -> Network.BadResponse.NotFound(message)
                d5.NotReady -> Network.BadResponse.NotReady(message)
                else -> Network.BadResponse.Error(message)
            }
        }

        // Int --> Core
        internal fun toCoreException(type: Int, code: Int, message: String): Core {
            // Dispatch is on type alone; code is never inspected here and is only stored on the
            // result. Branches are grouped by kind rather than sorted, so check that a new value
            // is not already listed, since Kotlin takes the first matching branch. Any unlisted
            // type, including zero or negative values, falls back to Core.Generic rather than
            // failing.
            return when (type) {
                10 -> Core.NotImplemented(type, code, message)
                11 -> Core.ExternalLib(type, code, message)
                12 -> Core.InvalidModule(type, code, message)
                13 -> Core.MissingMap(type, code, message)
                14 -> Core.OutOfMemory(type, code, message)
                15 -> Core.TooManyIterations(type, code, message)
                43 -> Core.ContextGuard(type, code, message)

                28 -> Core.InvalidConfig(type, code, message)
                22 -> Core.Calibration(type, code, message)
                23 -> Core.InvalidLocalizer(type, code, message)

                29 -> Core.FileNotFound(type, code, message)
                30 -> Core.ResourceNotFound(type, code, message)
                31 -> Core.FileOpen(type, code, message)
                32 -> Core.FileAccess(type, code, message)
                33 -> Core.EndOfFile(type, code, message)
                34 -> Core.FileEncrypt(type, code, message)
                35 -> Core.InvalidFileVersion(type, code, message)

                37 -> Core.ForbiddenFeature(type, code, message)

                38 -> Core.FeatureAlreadyStarted(type, code, message)
                39 -> Core.FeatureNotStarted(type, code, message)
                56 -> Core.AlreadyStarted(type, code, message)
                57 -> Core.NotStarted(type, code, message)

                58 -> Core.NotInitialized(type, code, message)
                55 -> Core.Unsupported(type, code, message)
                59 -> Core.ActivationFailed(type, code, message)
                60 -> Core.ActivationExpired(type, code, message)

                else -> Core.Generic(type, code, message)
            }
        }
    }
}
