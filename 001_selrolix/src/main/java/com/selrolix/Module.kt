package com.selrolix

/**
 * A part of the SDK that other parts link with. Linked modules exchange little-endian messages
 * through their [port]; the meaning of a message is set by the caller's module id and its type.
 */
interface Module {
    val port: Port

    /**
     * Message entry point of a module. By convention, read type 0 answers the module id as 8
     * little-endian bytes, and write types -1 and -2 announce a link and an unlink.
     */
    interface Port {
        fun read(caller: Any, id: Long, type: Int): ByteArray
        fun write(caller: Any, id: Long, type: Int, data: ByteArray)
    }
}
