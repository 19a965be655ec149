package com.selrolix.mdk.sensor

import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.MdkException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The engine's exclusive features: only one [Feature] may run at a time.
 */
internal enum class Feature {
    NONE, LOCALIZATION, CALIBRATION;

    companion object {
        /** The running feature, its owner, and the lock for claiming and releasing it. */
        var current = NONE
        var owner: Any? = null
        val mutex = Mutex()

        /**
         * Fails when the current session is not idle.
         */
        fun assertIdle() {
            SelroLix.assertInit()
            if (Feature.current != Feature.NONE) {
                throw MdkException.Busy()
            }
        }

    /**
     * Starts a session for the given [feature] and runs [block] inside it, holding the session lock.
     * Throws [MdkException.Busy] when another session is already running.
     */
    suspend fun <T> start(feature: Feature, owner: Any?, block: suspend () -> T): T {
        SelroLix.assertInit()
        // The check and the claim happen under the same lock, so two concurrent starts cannot both
        // succeed.
        return Feature.mutex.withLock {
            if (Feature.current != Feature.NONE) {
                throw MdkException.Busy()
            } else {
                Feature.owner = owner
                Feature.current = feature
            }
            // The block runs with the session already claimed; if it throws, current and owner are
            // reset, so a failed start leaves no session behind.
            try {
                block()
            } catch (e: Throwable) {
                Feature.owner = null
                Feature.current = Feature.NONE
                throw e
            }
        }
    }

    /**
     * Stops a session and runs [block] inside it, holding the session lock.
     * Throws [MdkException.NotRunning] when such a session is not running.
     */
    suspend fun stop(feature: Feature, owner: Any?, block: suspend () -> Any?) {
        SelroLix.assertInit()
        Feature.mutex.withLock {
            // Both the feature and the owner must match, so a different owner gets NotRunning.
            if (Feature.current != feature || Feature.owner != owner) {
                throw MdkException.NotRunning()
            } else {
                // If the block throws, the session stays current with its owner, so stop can be
                // called again.
                block()
                Feature.owner = null
                Feature.current = Feature.NONE
            }
        }
    }
}
}
