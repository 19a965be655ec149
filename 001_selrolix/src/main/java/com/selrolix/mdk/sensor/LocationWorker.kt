package com.selrolix.mdk.sensor

import com.selrolix.mdk.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class LocationWorker(
    val name: String,
    val location: Location?,
    val background: Boolean,
) : SensorHub2() {

    val mutex = Mutex()
    // Volatile, so the replay and queued blocks see a stop set from another thread.
    @Volatile
    var active2 = true
    var counter2 = 0u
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
                if (active2) {
                    block()
                }
            }
        }
    }

    override fun readValue(destination: Int, sourceIndex: Int): Int {
        // Grants every requested sensor. The first request of a run replays the file from its
        // first line, on the Default dispatcher.
        if (replay == null) {
            active2 = true
            counter2 = 0u
            replay = scope.launch { SensorFileReader(this@LocationWorker).read() }
        }
        return sourceIndex
    }

    override fun setFlags(flags: Int) {
        active2 = false
        replay?.cancel()
        replay = null
    }
}
