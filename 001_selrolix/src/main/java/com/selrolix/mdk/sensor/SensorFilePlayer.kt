package com.selrolix.mdk.sensor

import com.selrolix.mdk.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SensorFilePlayer(
    val name: String,
    val location: Location?,
    val fastForward: Boolean,
) : SensorSource() {

    val mutex = Mutex()
    // Volatile, so the replay and queued blocks see a stop set from another thread.
    @Volatile
    var playing = true
    var playbackTime = 0u
    private val scope = CoroutineScope(Dispatchers.Default)
    private var replay: Job? = null

    override val sensors: Array<BitFlag> = arrayOf()

    override suspend fun awaitReady(): Location? = location

    /**
     * The block runs asynchronously, one at a time under the mutex, and is dropped if setFlags has
     * already been called.
     */
    override fun runWhenReady(block: () -> Unit) {
        scope.launch {
            mutex.withLock {
                if (playing) {
                    block()
                }
            }
        }
    }

    override fun readValue(peerId: Int, value: Int): Int {
        // Grants every requested sensor. The first request of a run replays the file from its
        // first line, on the Default dispatcher.
        if (replay == null) {
            playing = true
            playbackTime = 0u
            replay = scope.launch { SensorFileReader(this@SensorFilePlayer).read() }
        }
        return value
    }

    override fun setFlags(peerId: Int) {
        playing = false
        replay?.cancel()
        replay = null
    }
}
