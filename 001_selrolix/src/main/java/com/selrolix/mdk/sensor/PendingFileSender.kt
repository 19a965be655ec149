package com.selrolix.mdk.sensor

import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

/**
 * Hands each pending file, by name and content, to the client, then deletes it from disk.
 */
internal class PendingFileSender(private val files: List<Path>) {

    suspend fun sendAll(client: NetworkEngine) =
        files.forEach { file ->
            val bytes =
                FileSystem.SYSTEM.source(file).buffer().use { it.readByteArray() }
            // Deletion comes only after uploadFile returns. A thrown error keeps this file and the
            // rest on disk.
            client.uploadFile(file.name, bytes)
            FileSystem.SYSTEM.delete(file)
        }
}
