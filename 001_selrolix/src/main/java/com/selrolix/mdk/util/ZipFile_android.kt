/*
 * Inflates raw DEFLATE bytes, which have no zlib header, into at most expectedSize bytes, and
 * returns a shorter copy when the stream ends early.
 */
package com.selrolix.mdk.util

import java.util.zip.Inflater

internal fun inflateRaw(input: ByteArray, expectedSize: Int): ByteArray {
    val inflater = Inflater(true)
    return try {
        inflater.setInput(input)
        val result = ByteArray(expectedSize)
        var offset = 0
        while (offset < expectedSize && !inflater.finished()) {
            val n = inflater.inflate(result, offset, expectedSize - offset)
            // Without this check, truncated input would loop forever on zero-byte inflates.
            if (n == 0 && inflater.needsInput()) break
            offset += n
        }
        if (offset == expectedSize) result else result.copyOf(offset)
    } finally {
        inflater.end()
    }
}
