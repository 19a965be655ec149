/*
 * Pins the exact byte order of the little-endian ByteArray and number extensions against
 * hand-built arrays. It checks that reads of values with the top bit set sign-extend only as far
 * as their type. It then round-trips every type at unaligned offsets, including NaN and extreme
 * values.
 */
package com.selrolix.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class LittleEndianTest {
    /**
     * Takes Ints so bytes above 0x7F can be written; toByte keeps the low 8 bits, so 0xEF becomes
     * -17.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun knownLayout() {
        val a = ByteArray(16)
        a.writeIntLE(1, 0x01020304)
        // 0x01020304 written at offset 1 puts the lowest byte first: 04 03 02 01 in bytes 1 to 4.
        assertArrayEquals(bytes(0, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), a)
        a.writeShortLE(5, 0x0506)
        a.writeLongLE(8, 0x0102030405060708L)
        assertArrayEquals(bytes(0, 4, 3, 2, 1, 6, 5, 0, 8, 7, 6, 5, 4, 3, 2, 1), a)

        // As a ULong the value fills 8 bytes, so the upper four are zero.
        assertArrayEquals(bytes(0xEF, 0xBE, 0xAD, 0xDE, 0, 0, 0, 0), 0xDEADBEEFuL.toByteArrayLE())
        // 65539 is 0x10003, so it becomes 03 00 01 00 followed by four zero bytes.
        assertArrayEquals(bytes(3, 0, 1, 0, 0, 0, 0, 0), 65539L.toByteArrayLE())
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF, 0xFF), UInt.MAX_VALUE.toByteArrayLE())
        val f = ByteArray(12)
        f.writeFloatLE(0, 1f)
        f.writeDoubleLE(4, 1.0)
        // 1f is 0x3F800000 and 1.0 is 0x3FF0000000000000, each written low byte first.
        assertArrayEquals(bytes(0, 0, 0x80, 0x3F, 0, 0, 0, 0, 0, 0, 0xF0, 0x3F), f)

        // High bits must not leak into the lower bytes (sign extension).
        val s = bytes(0x80, 0xFF, 0xFF, 0x80, 0x01, 0, 0, 0x80)
        assertEquals(-128, s.readShortLE(0).toInt())
        // Bytes 80 FF FF 80 read as 0x80FFFF80; as a signed Int that is 0x80FFFF80 - 2^32 =
        // -0x7F000080.
        assertEquals(-0x7F00_0080, s.readIntLE(0))
        assertEquals(0x80FF_FF80u, s.readUIntLE(0))
        assertEquals(-0x7FFF_FFFE_7F00_0080L, s.readLongLE(0))
        assertEquals(1.0, f.readDoubleLE(4), 0.0)
    }

    @Test
    fun roundTrip() {
        val a = ByteArray(64)
        a.writeShortLE(0, (-2).toShort())
        // 4,000,000,000 exceeds Int.MAX_VALUE, so it only survives through the unsigned read and
        // write.
        a.writeUIntLE(2, 4_000_000_000u)
        a.writeLongLE(6, Long.MIN_VALUE + 7)
        a.writeFloatLE(14, -1.5e-3f)
        a.writeDoubleLE(18, Math.PI)
        a.writeFloatArrayLE(26, floatArrayOf(1f, -2f, Float.NaN, 4.25f))
        a.writeIntLE(42, -123456789)

        assertEquals((-2).toShort(), a.readShortLE(0))
        assertEquals(4_000_000_000u, a.readUIntLE(2))
        assertEquals(Long.MIN_VALUE + 7, a.readLongLE(6))
        assertEquals(-1.5e-3f, a.readFloatLE(14), 0f)
        assertEquals(Math.PI, a.readDoubleLE(18), 0.0)
        assertArrayEquals(floatArrayOf(1f, -2f, Float.NaN, 4.25f), a.readFloatArrayLE(26, 4), 0f)
        val into = FloatArray(3)
        // Reads from offset 30, skipping the first float of the array written at 26, and fills the
        // given array's 3 slots.
        a.readFloatArrayLE(30, into)
        assertArrayEquals(floatArrayOf(-2f, Float.NaN, 4.25f), into, 0f)
        assertEquals(-123456789, a.readIntLE(42))
        assertEquals(Long.MIN_VALUE + 7, (Long.MIN_VALUE + 7).toByteArrayLE().readLongLE(0))
    }
}
