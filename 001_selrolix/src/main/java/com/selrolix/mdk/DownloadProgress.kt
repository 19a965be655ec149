package com.selrolix.mdk

/**
 * Progress of one numbered file download, given as bytes received and total bytes.
 */
class DownloadProgress internal constructor(
    val fileNumber: Int,
    val bytesReceived: Long,
    val totalBytes: Long,
)
