package com.selrolix.mdk.sensor

import kotlinx.coroutines.sync.withLock

/**
 * Internal log entry writer identified by a single-character [tag].
 *
 * Adds the entry to the [Log2] queue.
 *
 * @property tag     single-character log category identifier
 * @property text    main textual content of the entry
 */
internal class CodedEntryWriter(private val tag: Char, private val text: String) {
    /**
     * Appends the entry `"<tag>:<text>"` to [Log2.logQueue] while
     * holding [Log2.mutex].
     */
    suspend fun write() {
        Log2.mutex.withLock {
            // Each entry is stored as tag, colon, then text; tag 'E' with text "boot" becomes
            // "E:boot".
            Log2.logQueue.add("$tag:$text")
        }
    }
}
