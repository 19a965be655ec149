/*
 * Reads ZIP archives from disk through one read-only okio file handle opened at construction. It
 * scans backwards from the end of the file for the end-of-central-directory record, walks the
 * central directory to build Entry values, then uses each entry's local header offset to find its
 * data and return it either stored or inflated. Every field comes from its own small positional
 * read on the IO dispatcher, and all reads share the handle, so close must come after the last
 * read. The companion unzip drives this whole path to extract entries under an output directory.
 */
package com.selrolix.mdk.util

import com.selrolix.mdk.MdkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.FileHandle
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import okio.use
import kotlin.jvm.JvmStatic

class ZipFile(val path: String) : AutoCloseable {

    /**
     * Opened eagerly, so a missing or unreadable path makes the constructor itself throw.
     */
    private val handle: FileHandle = FileSystem.SYSTEM.openReadOnly(path.toPath())

    /**
     * Captured once; every later bound check uses this size.
     */
    private val fileSize: Long = handle.size()

    override fun close() = handle.close()

    suspend fun readEntries(): List<Entry> {
        // Only the directory offset is needed, because the walk stops at the first record without
        // a matching signature.
        val (cdOffset, _) = findEOCD()
        return parseCentralDirectory(cdOffset.toLong())
    }

    suspend fun readEntry(entry: Entry): ByteArray {
        // The data offset comes from the local header, whose name and extra lengths can differ
        // from those in the central directory.
        val (dataOffset, dataSize) = locateLocalFileData(entry)

        val compressedBytes = withContext(Dispatchers.IO) {
            Buffer().apply {
                handle.read(dataOffset.toLong(), this, dataSize.toLong())
            }
        }.readByteArray()

        // Only method 0 (stored) and method 8 (deflate) are handled; any other method throws.
        return when (entry.method) {
            0 -> {
                compressedBytes
            }

            8 -> {
                val filename = entry.name
                val expectedSize = entry.uncompressedSize.toInt()
                try {
                    // The inflater is given the uncompressed size recorded in the central
                    // directory.
                    inflateRaw(compressedBytes, expectedSize)
                } catch (exception: Exception) {
                    throw MdkException.DecompressionFailed(
                        "Error while inflating file \"$filename\" from file \"$path\"",
                        exception
                    )
                }
            }

            else -> throw MdkException.DecompressionFailed(
                "Unsupported compression method: ${entry.method}"
            )
        }

    }

    // The EOCD record is 22 bytes long and may be followed by a comment of up to 65535 bytes.
    private suspend fun findEOCD(): Pair<Int, Int> {
        // 65557 is 22 plus 65535, the largest possible comment; for a 100-byte file the scan runs
        // from position 78 down to 0.
        val minStart = maxOf(0L, fileSize - 65557L)

        var pos = fileSize - 22L
        // Moves back one byte at a time, so the match closest to the end of the file wins.
        while (pos >= minStart) {
            if (readU32(pos) == EOCD_SIGNATURE) {
                val cdSize = readU32(pos + 12)
                val cdOffset = readU32(pos + 16)
                return Pair(cdOffset, cdSize)
            }
            pos--
        }

        throw MdkException.DecompressionFailed("End of Central Directory not found")
    }

    // Field offsets follow the central directory file header layout.
    private suspend fun parseCentralDirectory(cdOffset: Long): List<Entry> {
        val entries = mutableListOf<Entry>()
        var pos = cdOffset

        // An offset within four bytes of the end yields an empty list.
        while (pos + 4 <= fileSize) {
            if (readU32(pos) != CD_SIGNATURE) {
                break
            }

            val method = readU16(pos + 10)
            val compressedSize = readU32(pos + 20)
            val uncompressedSize = readU32(pos + 24)
            val nameLen = readU16(pos + 28)
            val extraLen = readU16(pos + 30)
            val commentLen = readU16(pos + 32)
            val localHeaderOffset = readU32(pos + 42)

            // The name starts right after the fixed 46-byte header.
            val name = readUtf8(pos + 46, nameLen)

            // readU32 returns a signed Int, so toUInt turns sizes of 2^31 or more back into their
            // unsigned values.
            entries.add(
                Entry(
                    name = name,
                    method = method,
                    compressedSize = compressedSize.toUInt(),
                    uncompressedSize = uncompressedSize.toUInt(),
                    localHeaderOffset = localHeaderOffset.toLong()
                )
            )

            // With an 8-byte name and no extra field or comment, the next record starts at pos +
            // 54.
            pos += 46 + nameLen + extraLen + commentLen
        }

        return entries
    }

    private suspend fun locateLocalFileData(entry: Entry): Pair<Int, Int> {
        val localPos = entry.localHeaderOffset

        val sig = readU32(localPos)
        if (sig != LFH_SIGNATURE) {
            throw MdkException.DecompressionFailed("Local header signature mismatch @$localPos")
        }

        val nameLen = readU16(localPos + 26)
        val extraLen = readU16(localPos + 28)

        // The local header is 30 bytes; at offset 0 with a 10-byte name and 28 extra bytes, the
        // data starts at 68.
        val dataOffset = (localPos + 30 + nameLen + extraLen).toInt()
        return Pair(dataOffset, entry.compressedSize.toInt())
    }

    private suspend fun readU16(offset: Long): Int {
        val buffer = withContext(Dispatchers.IO) {
            Buffer().apply {
                handle.read(offset, this, 2)
            }
        }
        val b0 = buffer.readByte().toInt() and 0xFF
        val b1 = buffer.readByte().toInt() and 0xFF
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        return b0 or (b1 shl 8)
    }

    private suspend fun readU32(offset: Long): Int {
        val buffer = withContext(Dispatchers.IO) {
            Buffer().apply {
                handle.read(offset, this, 4)
            }
        }
        val b0 = buffer.readByte().toInt() and 0xFF
        val b1 = buffer.readByte().toInt() and 0xFF
        val b2 = buffer.readByte().toInt() and 0xFF
        val b3 = buffer.readByte().toInt() and 0xFF
        // A value with its top bit set comes out negative.
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    private suspend fun readUtf8(offset: Long, length: Int): String {
        val buffer = withContext(Dispatchers.IO) {
            Buffer().apply {
                handle.read(offset, this, length.toLong())
            }
        }
        return buffer.readUtf8()
    }

    data class Entry(
        val name: String,
        internal val method: Int,
        val compressedSize: UInt,
        val uncompressedSize: UInt,
        internal val localHeaderOffset: Long,
    )

    companion object {
        /**
         * Compared against the little-endian value returned by readU32.
         */
        private const val EOCD_SIGNATURE: Int = 0x06054b50
        private const val CD_SIGNATURE: Int = 0x02014b50
        private const val LFH_SIGNATURE: Int = 0x04034b50

        @JvmStatic
        suspend fun unzip(zipFilePath: String, outDir: String) {
            val fs = FileSystem.SYSTEM

            // use closes the handle even when an entry throws.
            ZipFile(zipFilePath).use { zip ->
                for (entry: Entry in zip.readEntries()) {
                    val path = entry.name.toPath()
                    if (path.segments.contains("__MACOSX")) continue
                    // This skips directory entries as well as empty files.
                    if (entry.compressedSize == 0u) continue
                    if (path.name.startsWith('.')) continue

                    val normalizedPath = entry.name.toPath(normalize = true)
                    // Names are checked after normalization, and the output path is still built
                    // from the raw name.
                    if (normalizedPath.isAbsolute || normalizedPath.segments.firstOrNull() == "..") {
                        throw MdkException.DecompressionFailed(
                            "Invalid entry name \"${entry.name}\" in file \"$zipFilePath\""
                        )
                    }

                    val outPath = "$outDir/${entry.name}".toPath()

                    // Parent directories are created only for nested names.
                    if (path.segments.size > 1) {
                        fs.createDirectories(outPath.parent!!)
                    }

                    val bytes = zip.readEntry(entry)
                    // An existing file at outPath has its contents replaced.
                    fs.sink(outPath).buffer().use { output ->
                        output.write(bytes)
                    }
                }
            }
        }
    }
}
