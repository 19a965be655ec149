/*
 * Speaks a minimal MQTT 3.1.1 client over a Ktor TCP socket. connect opens the socket and its own
 * selector, sends a CONNECT packet and waits for the CONNACK. publish and disconnect write to the
 * channels that connect sets up, so connect must succeed first. Each outgoing packet is built in
 * one byte array: a type byte, then the variable-length remaining length, then length-prefixed
 * strings written by writeString.
 */
package com.selrolix.mdk.sensor

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.core.toByteArray
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeByteArray
import io.ktor.utils.io.writeFully
import com.selrolix.mdk.MdkException
import kotlinx.coroutines.Dispatchers

class MqttConnection(
    val clientId: String,
    val host: String,
    val port:Int,
    val username: String?,
    val password: String?,
    val keepAlive: Int,
) {
    /**
     * These lateinit fields are set only by connect, so calling publish, readConnAck or disconnect
     * before it throws UninitializedPropertyAccessException.
     */
    private lateinit  var socket: Socket
    private lateinit   var input: ByteReadChannel
    private lateinit   var output: ByteWriteChannel
    // Each connection has its own selector, closed with the socket.
    private lateinit var selector: SelectorManager

    suspend fun connect() {
        selector = SelectorManager(Dispatchers.IO)
        // A connection that fails or is refused leaves neither the socket nor the selector open.
        socket = try {
            aSocket(selector).tcp().connect(host, port)
        } catch (e: Throwable) {
            selector.close()
            throw e
        }
        input = socket.openReadChannel()
        output = socket.openWriteChannel(autoFlush = true)

        // CONNECT packet details
        var remainingLength = 0
        // The variable header is a 2-byte name length, the 4 bytes "MQTT", the level byte, the
        // flags byte and a 2-byte keep alive, which makes 10 bytes.
        val variableHeaderLength = 10
        val connectFlags = 0
        var fl = variableHeaderLength
        fl += 2 // Client ID length
        fl += clientId.toByteArray().size

        var cf = connectFlags
        username?.let {
            fl += 2 // Username length
            fl += username.toByteArray().size
            // 0x80 marks a username and 0x40 a password. The clean-session and will bits stay
            // zero.
            cf = cf or 0x80
        }
        password?.let {
            fl += 2 // Password length
            fl += password.toByteArray().size
            cf = cf or 0x40
        }
        remainingLength = fl

        // The extra 5 bytes are one fixed-header byte plus up to four remaining-length bytes.
        val packet = ByteArray(remainingLength + 5)

        var pos = 0
        packet[pos++] = 0x10.toByte() // Fixed header (CONNECT)

        // Encode remaining length
        var x = remainingLength
        while (true) {
            // Each byte carries 7 bits, lowest group first, and the high bit means more bytes
            // follow. For 200 the first pass writes 72|0x80=0xC8 and leaves x=1, and the next pass
            // writes 0x01.
            var digit = x % 128
            x /= 128
            if (x == 0) {
                packet[pos++] = digit.toByte()
                break
            }
            packet[pos++] = (digit or 0x80).toByte()
        }

        // Variable header
        packet[pos++] = 0x00.toByte() // Protocol name length (4)
        packet[pos++] = 0x04.toByte()
        packet[pos++] = 'M'.code.toByte()
        packet[pos++] = 'Q'.code.toByte()
        packet[pos++] = 'T'.code.toByte()
        packet[pos++] = 'T'.code.toByte()
        packet[pos++] = 0x04.toByte() // Protocol version
        packet[pos++] = cf.toByte() // Connect flags
        // Only the low 16 bits of keepAlive are sent, high byte first.
        packet[pos++] = (keepAlive shr 8).toByte() // Keep alive MSB
        packet[pos++] = (keepAlive and 0xFF).toByte() // Keep alive LSB

        // Payload
        pos += writeString(packet, pos, clientId)
        username?.let {
            pos += writeString(packet, pos, it)
        }
        password?.let {
            pos += writeString(packet, pos, it)
        }
        // If the write or the CONNACK check fails, the socket and selector are closed before the
        // error is rethrown.
        try {
            output.writeFully(packet, 0, pos)

            readConnAck()
        } catch (e: Throwable) {
            socket.close()
            selector.close()
            throw e
        }
    }

    suspend fun publish(topic: String, payload: ByteArray) {
        // 0x30 means QoS 0 with no retain flag, so there is no packet identifier. The length is
        // the topic bytes, its 2-byte prefix and the payload.
        var remainingLength = topic.toByteArray().size + 2 + payload.size
        val packet = ByteArray(remainingLength + 5)
        var pos = 0
        packet[pos++] = 0x30.toByte() // Fixed header (PUBLISH)

        // Encode remaining length
        var x=remainingLength
        while (true) {
            var digit = x % 128
            x /= 128
            if (x == 0) {
                packet[pos++] = digit.toByte()
                break
            }
            packet[pos++] = (digit or 0x80).toByte()
        }

        pos+=writeString(packet,pos, topic)
        payload.copyInto(packet, pos)
        pos+= payload.size
        output.writeFully(packet,0, pos)
    }

    suspend fun readFully(buffer: ByteArray, bytes: Int) {
        input.readFully(buffer, 0,bytes)
    }

    suspend fun readConnAck() {
        // Read response packet header
        val  header = ByteArray(4)
        // This reads only the type byte and a single remaining-length byte, which is 2 for a
        // CONNACK.
        this.readFully(header, 2)
        val byteRead = header[0]
        // Expect a CONNACK fixed header
        if (byteRead.toInt() != 0x20) {
            throw MdkException.Network.InvalidResponse()
        }
        val cl = header[1].toUByte().toInt()
        // This reuses header: byte 0 is the acknowledge flags and byte 1 the return code, where
        // any nonzero value means refused.
        this.readFully(header, cl)
        val connAckFlags = header[0]
        val connAckReturnCode = header[1]

        if (connAckReturnCode.toInt() !=0) {
            throw MdkException.Network.BadResponse.Denied("MQTT connection refused ($connAckReturnCode)")
        }
    }
    suspend fun disconnect() {
        val packet = byteArrayOf(
            0xE0.toByte(), // DISCONNECT
            0x00
        )
        // DISCONNECT has a remaining length of zero. The channel is flushed and closed before the
        // socket and then the selector.
        output.writeByteArray(packet)
        output.flushAndClose()
        socket.close()
        selector.close()
    }

    companion object {

        /**
         * This writes a big-endian 16-bit byte length and then the bytes, and returns the count
         * written. For example, "abc" becomes 00 03 61 62 63 and returns 5.
         */
        fun writeString(buffer: ByteArray, offset: Int, value: String): Int {
            val buf=value.toByteArray()
            val len = buf.size
            buffer[offset] = (len shr 8).toByte()
            buffer[offset + 1] = (len and 0xFF).toByte()
            buf.copyInto(buffer,offset+2)
            return buf.size+2
        }
    }
}
