/*
 * Sends log messages to logcat and to a recorded log, each gated by a bit tested against
 * TraceOptions masks: localMask for logcat, remoteMask for the record. Call setConfig first, since
 * it sets the masks and the start time used for elapsed stamps, writes the init entry and, if
 * remoteMask is nonzero, runs a TraceUploadTask on the IO dispatcher. writeLog adds strings to
 * logQueue under mutex, while error, warn and debug pass entries to CodedEntryWriter.
 */
package com.selrolix.mdk.sensor

import android.util.Log
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Logger {
    /**
     * Every log call reads these masks, so entries before setConfig follow the default options.
     */
    internal var config: TraceOptions = TraceOptions()

    /**
     * Stays 0 until setConfig, so earlier elapsed stamps equal raw epoch milliseconds.
     */
    private var startTime: Long = 0

    internal val mutex = Mutex()
    /**
     * Only touched inside mutex.withLock. Each add runs in its own launched coroutine, so entries
     * may not keep call order.
     */
    internal var logQueue = ArrayList<String>()
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default)

    fun setConfig(config: TraceOptions) {
        Logger.config = config
        // Set before writeLog so the init entry's elapsed stamp is near 0.
        startTime = Clock.System.now().toEpochMilliseconds()
        writeLog('A', 16, "SelroLix.init($startTime)", false)

        if (config.remoteMask != 0) {
            CoroutineScope(Dispatchers.IO).launch {
                TraceUploadTask(config).run()
            }
        }
    }

    fun logError(message: String, throwable: Throwable?, forceLog: Boolean) {
        // localMask is a bitmask of what reaches logcat: 1 error, 2 warn, 4 debug.
        if (forceLog || config.localMask and 1 != 0)
            Log.e("GIPSMDK", message, throwable)
        // The recorded copy depends only on remoteMask, even when logcat output was skipped.
        writeEntry('E', 1, message)
    }

    fun error(message: String, throwable: Throwable? = null, forceLog: Boolean = false) {
        logError(message, throwable, forceLog)
    }

    fun warn(message: String, forceLog: Boolean = false) {
        if (forceLog || config.localMask and 2 != 0)
            Log.w("GIPSMDK", message, null)
        writeEntry('W', 2, message)
    }

    fun debug(message: String) {
        if (config.localMask and 4 != 0)
            Log.d("GIPSMDK", message)
        writeEntry('D', 4, message)
    }

    fun writeLog(tag: Char, category: Int, message: String, forceLog: Boolean) {
        // category is a bit tested against two masks: localMask for logcat and remoteMask for the
        // recorded log. The init entry uses bit 16.
        if (forceLog || config.localMask and category != 0)
            Log.i("GIPSMDK", message)
        if (config.remoteMask and category != 0) {
            // Keeps each entry on one line: "a\r\nb" becomes a, backslash, n, b.
            val cleanedMessage = message.replace("\r", "").replace("\n", "\\n")
            // With tag 'A', 250 ms since init and message "x", this gives "A@250:x".
            val formattedString = if (config.timestamps) {
                // Prefix the entry with the time elapsed since init
                val elapsedTime = Clock.System.now().toEpochMilliseconds() - startTime
                "$tag@$elapsedTime:$cleanedMessage"
            } else
                "$tag:$cleanedMessage"
            // The caller does not wait for the add to finish.
            scope.launch {
                mutex.withLock {
                    logQueue.add(formattedString)
                }
            }
        }
    }

    fun writeEntry(tag: Char, category: Int, logString: String) {
        // Only the remote bit is checked here, because the caller already chose whether to print
        // to logcat.
        if (config.remoteMask and category != 0) {
            val cleanedMessage = logString.replace("\r", "").replace("\n", "\\n")
            scope.launch {
                CodedEntryWriter(tag, cleanedMessage).write()
            }
        }
    }
}
