/*
 * Files are handled one at a time in list order. Each is read and Base64-encoded, signed with
 * secret, wrapped with the device id and apiKey, posted, and the status is logged. An exception
 * from reading or posting stops the loop, leaving that file and later ones on disk.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.SelroLix
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

/**
 * Sends pending usage-log files to [endpoint] as signed JSON, deleting each file after the
 * attempt whether or not it succeeded.
 */
internal class UsageLogUploader(
    private val files: List<Path>,
    private val secret: String,
    private val apiKey: String,
    private val endpoint: String,
) {
    suspend fun upload(client: HttpClient) {
        for (file in files) {
            val fs = FileSystem.SYSTEM
            val csv = fs.source(file).buffer().use { it.readByteArray() }
            val b64 = Base64.encode(csv)
            // The token covers the Base64 string, not the raw CSV bytes.
            val sign = SafeFiles.generateToken(secret, b64)
            val usageLog = UsageLog(SelroLix.deviceId, b64, apiKey, sign)
            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    setBody(usageLog)
                }
            if (response.status.isSuccess()) {
                Logger.writeLog('S', 256, "Sent usage log ${file.name}", false)
            } else {
                Logger.error("Failed to send usage log ${file.name}: ${response.status}")
            }
            // Runs for non-success statuses too, so a rejected log is not retried.
            fs.delete(file)
        }
    }
}
