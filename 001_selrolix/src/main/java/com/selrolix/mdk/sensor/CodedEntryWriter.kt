package com.selrolix.mdk.sensor

import kotlinx.coroutines.sync.withLock

/**
 * Internal log entry writer identified by a single-character [tag].
 *
 * Adds the entry to the [Logger] queue.
 *
 * @property tag     single-character log category identifier
 * @property text    main textual content of the entry
 */
internal class CodedEntryWriter(private val tag: Char, private val text: String) {
    /**
     * Appends the entry `"<tag>:<text>"` to [Logger.logQueue] while
     * holding [Logger.mutex].
     */
    suspend fun write() {
        Logger.mutex.withLock {
            // Each entry is stored as tag, colon, then text; tag 'E' with text "boot" becomes
            // "E:boot".
            Logger.logQueue.add("$tag:$text")
        }
    }
}
