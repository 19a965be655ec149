package com.selrolix.mdk.sensor

import com.selrolix.mdk.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

class LocationWorker(
    val name: String,
    val location: Location?,
    val background: Boolean,
) : SensorHub2() {

    private val mutex = Mutex()
    private var active2 = true
    private var counter2 = 0
    private val scope = CoroutineScope(Dispatchers.Default)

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
        // Returns sourceIndex at once; counter2 is advanced later on the Default dispatcher, and
        // not at all once inactive.
        scope.launch {
            mutex.withLock {
                var idx = sourceIndex
                while (active2 && counter2 != idx) {
                    yield()
                    idx++
                }
                if (active2) {
                    counter2++
                }
            }
        }
        return sourceIndex
    }

    override fun setFlags(flags: Int) {
        active2 = false
    }
}
