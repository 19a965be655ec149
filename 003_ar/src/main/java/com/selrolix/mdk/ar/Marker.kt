package com.selrolix.mdk.ar

/**
 * A marker attached in a camera session.
 *
 * @param info       The marker's description.
 * @param attachId   Native id of the attachment.
 * @param sessionId  The camera session it was attached in.
 */
class Marker(val info: MarkerInfo, val attachId: Long, val sessionId: Int) {
    /**
     * Marker (tag) family; the native library takes [value].
     */
    enum class Family(val value: Int) {
        Standard41h12(0)
    }
}
