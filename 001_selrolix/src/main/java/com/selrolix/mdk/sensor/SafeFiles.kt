package com.selrolix.mdk.sensor

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.text.toHexString
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

object SafeFiles {
    
    /**
     * Readers of path never see a partially written file. The write goes to a sibling temp file
     * and then replaces the target in one move.
     */
    fun writeFileAtomically(path: Path, bs: ByteArray) {
        val tmpPath = path.parent?.resolve("tmp_${path.name}") ?: path
        FileSystem.SYSTEM.write(tmpPath) { write(bs) }
        FileSystem.SYSTEM.atomicMove(tmpPath, path)
    }
    
    /**
     * Generates a token by concatenating the given prefix, the current timestamp and the suffix, then hashing the result using SHA-256.
     * The resulting token is prefixed with "#01".
     *
     * @param prefix The prefix to be used in token generation.
     * @param suffix The suffix to be used in token generation.
     * @return The generated token.
     */
    @OptIn(ExperimentalStdlibApi::class, ExperimentalTime::class)
    fun generateToken(prefix: String, suffix: String): String {
        val millis = Clock.System.now().toEpochMilliseconds()
        // big-endian hex of the epoch milliseconds
        val timestamp = ByteArray(8) { i -> (millis shr (i * 8)).toByte() }.reversedArray().toHexString()
        // The hash covers the timestamp sent in clear, so the token's timestamp is bound to its
        // hash.
        val content = (prefix + timestamp + suffix).encodeUtf8()
        val hash = content.sha256().toByteArray().toHexString()
        return "#01$timestamp$hash" // 3 char "#01" + 16 char timestamp + 64 char hash => 83 char
    }
}
