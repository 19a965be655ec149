/*
 * Streams a successful HTTP response body into a file at targetPath, publishing download progress
 * as bytes arrive, and turns non-success statuses into thrown exceptions.
 */
package com.selrolix.mdk.sensor

import com.selrolix.SelroLixException.ServerError
import com.selrolix.mdk.DownloadProgress
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.SpatialManager
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import okio.FileSystem
import okio.Path
import okio.buffer

internal class DownloadToFile(private val requestPath: String, private val targetPath: Path) {

    /**
     * Any 2xx status returns the status and X-Metadata header, but only 200 writes the body, so a
     * 204 leaves the target file untouched.
     */
    suspend fun download(response: HttpResponse): HttpStatusResult {
        if (!response.status.isSuccess()) {
            // Status 555 carries a WebApiError body describing the failure
            if (response.status.value == 555) {
                val error = response.call.body<WebApiError>()
                throw MdkException.toNetworkException(error.code, error.message)
            }
            throw ServerError(requestPath, response.status.toString())
        }
        if (response.status == HttpStatusCode.OK) {
            val channel = response.bodyAsChannel()
            val fileSystem = FileSystem.SYSTEM
            // A missing Content-Length becomes 0, which turns off progress reporting below.
            val totalBytes = response.contentLength() ?: 0L
            var bytesRead = 0L
            // Each download takes the next value of the shared counter as its id, so progress
            // events from different downloads can be told apart.
            NetworkEngine.sequence++
            val downloadId = NetworkEngine.sequence
            // use closes the sink even if reading throws.
            fileSystem.sink(targetPath).buffer().use { sink ->
                val buffer = ByteArray(8192)
                while (true) {
                    val c = channel.readAvailable(buffer)
                    // -1 marks the end of the channel, and 0 only means nothing was read yet, so
                    // the loop keeps going.
                    if (c == -1) break
                    if (c > 0) {
                        sink.write(buffer, 0, c)
                        // With totalBytes 10000, reads of 8192 then 1808 report 8192/10000 then
                        // 10000/10000.
                        if (totalBytes > 0) {
                            bytesRead += c
                            SpatialManager.mutableDownloadProgress.value =
                                DownloadProgress(downloadId, bytesRead, totalBytes)
                        }
                    }
                }
            }
        }
        return HttpStatusResult(
            response.status,
            response.headers["X-Metadata"]
        )
    }
}
