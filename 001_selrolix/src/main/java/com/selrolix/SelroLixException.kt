package com.selrolix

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
    class FileNotFound(message: String): SelroLixException(message)
    class Impossible: SelroLixException("Impossible exception")
    class InvalidContext: SelroLixException("Invalid context")
    class InvalidLicense: SelroLixException("This feature is not included in your current license")
    class NotInitialized: SelroLixException("Not initialized")
    class UpgradeRequired: SelroLixException("Upgrade required")

    /**
     * The message combines both values, e.g. api "activate" and status "503" give "Call to
     * activate failed: 503".
     */
    class ServerError(api: String, status: String): SelroLixException("Call to $api failed: $status")

    /**
     * Errors of the link protocol between modules (see [com.selrolix.Module]). Only Error takes a
     * message; the others have a fixed one.
     */
    abstract class Module(message: String): SelroLixException(message) {
        class AlreadyLinked: Module("Module already linked")
        class Error(message: String): Module(message)
        class NotAllowed: Module("Module not allowed")
        class NotCompatible: Module("Module not compatible")
        class NotLinked: Module("Module not linked")
        class Required: Module("Module required")
    }
}
