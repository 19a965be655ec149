package com.selrolix.mdk

/**
 * onProgress is a suspend function, so it is called from a coroutine and may suspend.
 */
interface CalibrationListener {
    /**
     * Called on each progress notification received.
     * @param percentage Integer percentage indicating the progress.
     */
    suspend fun onProgress(percentage: Int, enough: Boolean)
}
