/*
 * Names a new usage log file after the current UTC time and starts a background upload of every
 * usage file already in the work directory. If the config has host, key and secret, the upload
 * goes to UsageLogUploader on the main HTTP client; otherwise it goes to PendingFileSender on the
 * fallback client. appendLine writes single lines to a given log path.
 */
package com.selrolix.mdk.sensor

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

object UsageLogger {

    /**
     * Only assigned by sendUsageLogs; nothing here creates the file.
     */
    var logFile: Path? = null

    @OptIn(ExperimentalTime::class)
    fun sendUsageLogs(config: UploadConfig) {
        val now = Clock.System.now()
        val epochSeconds = now.epochSeconds

        // Civil (UTC) date from the number of days since the epoch
        val days = epochSeconds / 86400
        val z = days + 719468
        // Makes division round down for days before the epoch.
        val era = if (z >= 0) z / 146097 else (z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var year = (yoe + era * 400).toInt()
        val doy = (doe - (365 * yoe + yoe / 4 - yoe / 100)).toInt()
        val mp = (5 * doy + 2) / 153
        val day = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val month = (mp + if (mp < 10) 3 else -9).toInt()
        year += if (month <= 2) 1 else 0
        val rest = (epochSeconds % 86400).toInt()
        val hour = (rest / 3600).toInt()
        val minute = ((rest % 3600) / 60).toInt()
        val second = (rest % 60).toInt()
        // The name is "usage_" plus fourteen zero-padded digits (year, month, day, hour, minute,
        // second), e.g. month 1 becomes "01".
        logFile = ("${SdkEnvironment.getWorkDirPath()}/usage_" +
                "$year${month.toString().padStart(2, '0')}${day.toString().padStart(2, '0')}" +
                hour.toString().padStart(2, '0') +
                minute.toString().padStart(2, '0') +
                second.toString().padStart(2, '0') + ".log").toPath()
        // Any entry in the work directory whose name starts with "usage" is pending; the new
        // logFile is listed only if it already exists on disk.
        val pendingFiles = FileSystem.SYSTEM.list(SdkEnvironment.getWorkDirPath().toPath())
            .filter { it.name.startsWith("usage") }.sortedWith(UsageLogComparator())
        if (pendingFiles.isNotEmpty()) {
            Logger.debug("Sending ${pendingFiles.size} usage logs")
            val host = config.address
            val apiKey = config.apiKey
            val secret = config.secret
            if (host != null && apiKey != null && secret != null) {
                val client = HttpSender.clientLazy.value
                // The launch returns at once; the upload runs on the client's scope.
                client.scope.launch {
                    MutexGuardedCall(
                        client = client,
                        name = "usage log",
                        action = UsageLogUploader(pendingFiles, secret, apiKey, host)::upload
                    ).invoke()
                }
            } else {
                val client = HttpSender.fallbackClientLazy.value
                client.scope.launch {
                    MutexGuardedCall(
                        client = client,
                        name = "usage log",
                        action = PendingFileSender(pendingFiles)::sendAll
                    ).invoke()
                }
            }
        }
    }

    var locationUpdateCount = 0

    fun appendLine(path: Path, line: String) {
        // Each call opens, appends and closes the file, so lines are flushed one by one; the
        // appending sink creates the file if it is missing.
        FileSystem.SYSTEM.appendingSink(path).buffer().use { it.writeUtf8(line + "\n") }
    }
}
