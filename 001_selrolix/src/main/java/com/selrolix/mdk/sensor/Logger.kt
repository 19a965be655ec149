package com.selrolix.mdk.sensor

import android.util.Log
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Logger {
    internal var config: ScanConfig = ScanConfig()

    private var startTime: Long = 0

    internal val mutex = Mutex()
    internal var logQueue = ArrayList<String>()
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default)

    fun setConfig(config: ScanConfig) {
        Logger.config = config
        startTime = Clock.System.now().toEpochMilliseconds()
        writeLog('A', 16, "SelroLix.init($startTime)", false)

        // The trace upload only starts when some category is recorded to the log.
        if (config.offset != 0) {
            CoroutineScope(Dispatchers.IO).launch {
                TraceUploadTask(config).run()
            }
        }
    }

    fun logError(message: String, throwable: Throwable?, forceLog: Boolean) {
        // minSamples is a bitmask of what reaches logcat: 1 error, 2 warn, 4 debug.
        if (forceLog || config.minSamples and 1 != 0)
            Log.e("GIPSMDK", message, throwable)
        writeEntry('E', 1, message)
    }

    fun error(message: String, throwable: Throwable? = null, forceLog: Boolean = false) {
        logError(message, throwable, forceLog)
    }

    fun warn(message: String, forceLog: Boolean = false) {
        if (forceLog || config.minSamples and 2 != 0)
            Log.w("GIPSMDK", message, null)
        writeEntry('W', 2, message)
    }

    fun debug(message: String) {
        if (config.minSamples and 4 != 0)
            Log.d("GIPSMDK", message)
        writeEntry('D', 4, message)
    }

    fun writeLog(classId: Char, messageId: Int, message: String, forceLog: Boolean) {
        // messageId is a bit tested against two masks: minSamples for logcat and offset for the
        // recorded log. The init entry uses bit 16.
        if (forceLog || config.minSamples and messageId != 0)
            Log.i("GIPSMDK", message)
        if (config.offset and messageId != 0) {
            // Flattening line breaks keeps each entry on a single line.
            val cleanedMessage = message.replace("\r", "").replace("\n", "\\n")
            val formattedString = if (config.verbose) {
                // Prefix the entry with the time elapsed since init
                val elapsedTime = Clock.System.now().toEpochMilliseconds() - startTime
                "$classId@$elapsedTime:$cleanedMessage"
            } else
                "$classId:$cleanedMessage"
            // Each entry is appended in its own coroutine, so entries from separate calls may be
            // queued out of call order.
            scope.launch {
                mutex.withLock {
                    logQueue.add(formattedString)
                }
            }
        }
    }

    fun writeEntry(classId: Char, messageId: Int, logString: String) {
        if (config.offset and messageId != 0) {
            val cleanedMessage = logString.replace("\r", "").replace("\n", "\\n")
            scope.launch {
                CodedEntryWriter(classId, cleanedMessage).write()
            }
        }
    }
}
