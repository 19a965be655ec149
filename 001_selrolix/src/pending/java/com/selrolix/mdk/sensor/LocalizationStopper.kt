package com.selrolix.mdk.sensor

import com.selrolix.SelroLixException
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

/**
 * Stops the active localization service when the session is bound to
 * [TenantType.LOCALIZATION] and then dispatches [error] to the
 * registered [LocationListener] through
 * [LocationListener.onException].
 *
 * Any exception raised while invoking `stopLocalization` is swallowed
 * and logged so it does not interfere with the propagation of the
 * provided [error]. Nothing is dispatched for other types.
 *
 * @property error the exception to deliver to the listener
 */
internal class LocalizationStopper(private val error: SelroLixException) {
    /**
     * Stops localization and dispatches [error] under
     * [CoreEventListener.mutex].
     */
    suspend fun run() {
        CoreEventListener.mutex.withLock {
            // The listener is read under the same lock as the dispatch, so both see one consistent
            // state.
            val listener = CoreEventListener.listener

            // For any other tenant, it returns without stopping anything or notifying the
            // listener.
            if (TenantType.current == TenantType.LOCALIZATION) {
                // A failure to stop is logged and the error is still delivered.
                try {
                    CoreEventListener.place?.stopLocalization()
                } catch (e: Exception) {
                    Logger.error("Error stopping localization", e)
                }
            } else {
                return
            }

            // Deliver the error to the listener
            listener?.onException(error)
        }
    }
}
