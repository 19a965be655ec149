package com.selrolix.mdk.sensor

/** Runs [action] while holding this worker's mutex. */
internal suspend inline fun SensorFilePlayer.lockedBlock(crossinline action: () -> Unit) {
    // Locked outside the try, so unlock only follows a successful lock.
    mutex.lock()
    try {
        action()
    } finally {
        mutex.unlock()
    }
}
