package com.selrolix.mdk

import com.selrolix.mdk.internal.CoreEventListener

/**
 * A feature the location engine asks the app for during a [LocationSession], delivered by
 * [LocationListener.onFeatureRequest].
 */
class FeatureRequest(val action: Action, val type: Type) {

    enum class Type { TRACKING_POSE, INFERRED_LOCATION, WIFI, BLUETOOTH_LE, GNSS }

    enum class Action { LINK_MANDATORY, LINK_OPTIONAL, UNLINK }

    /** Hands this request to the run's listener: the current one, or that of a stopped run. */
    internal suspend fun fullFill(session: LocationSession, listener: LocationListener? = CoreEventListener.listener) {
        listener?.onFeatureRequest(session, this)
    }
}
