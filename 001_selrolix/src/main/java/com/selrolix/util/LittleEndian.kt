package com.selrolix.util

/*
 * Little-endian reads and writes at a byte offset of a ByteArray, as used by the messages modules
 * exchange. An offset too close to the end throws IndexOutOfBoundsException.
 */

fun ByteArray.readShortLE(offset: Int): Short =
    ((this[offset].toInt() and 0xff) or (this[offset + 1].toInt() shl 8)).toShort()

fun ByteArray.readIntLE(offset: Int): Int =
    (this[offset].toInt() and 0xff) or
        ((this[offset + 1].toInt() and 0xff) shl 8) or
        ((this[offset + 2].toInt() and 0xff) shl 16) or
        (this[offset + 3].toInt() shl 24)

fun ByteArray.readUIntLE(offset: Int): UInt = readIntLE(offset).toUInt()

fun ByteArray.readLongLE(offset: Int): Long =
    (readIntLE(offset).toLong() and 0xffffffffL) or (readIntLE(offset + 4).toLong() shl 32)

fun ByteArray.readFloatLE(offset: Int): Float = Float.fromBits(readIntLE(offset))

fun ByteArray.readDoubleLE(offset: Int): Double = Double.fromBits(readLongLE(offset))

/** Reads count floats starting at offset into a new array. */
fun ByteArray.readFloatArrayLE(offset: Int, count: Int): FloatArray =
    FloatArray(count) { readFloatLE(offset + it * Float.SIZE_BYTES) }

/** Fills the whole of destination with the floats starting at offset. */
fun ByteArray.readFloatArrayLE(offset: Int, destination: FloatArray) {
    for (i in destination.indices) destination[i] = readFloatLE(offset + i * Float.SIZE_BYTES)
}

fun ByteArray.writeShortLE(offset: Int, value: Short) {
    val v = value.toInt()
    this[offset] = v.toByte()
    this[offset + 1] = (v shr 8).toByte()
}

fun ByteArray.writeIntLE(offset: Int, value: Int) {
    this[offset] = value.toByte()
    this[offset + 1] = (value shr 8).toByte()
    this[offset + 2] = (value shr 16).toByte()
    this[offset + 3] = (value shr 24).toByte()
}

fun ByteArray.writeUIntLE(offset: Int, value: UInt) = writeIntLE(offset, value.toInt())

fun ByteArray.writeLongLE(offset: Int, value: Long) {
    writeIntLE(offset, value.toInt())
    writeIntLE(offset + 4, (value ushr 32).toInt())
}

fun ByteArray.writeFloatLE(offset: Int, value: Float) = writeIntLE(offset, value.toRawBits())

fun ByteArray.writeDoubleLE(offset: Int, value: Double) = writeLongLE(offset, value.toRawBits())

/** Writes all of values, one float after the other, starting at offset. */
fun ByteArray.writeFloatArrayLE(offset: Int, values: FloatArray) {
    for (i in values.indices) writeFloatLE(offset + i * Float.SIZE_BYTES, values[i])
}

fun UInt.toByteArrayLE(): ByteArray = ByteArray(UInt.SIZE_BYTES).also { it.writeUIntLE(0, this) }

fun Long.toByteArrayLE(): ByteArray = ByteArray(Long.SIZE_BYTES).also { it.writeLongLE(0, this) }

fun ULong.toByteArrayLE(): ByteArray = ByteArray(ULong.SIZE_BYTES).also { it.writeLongLE(0, this.toLong()) }
