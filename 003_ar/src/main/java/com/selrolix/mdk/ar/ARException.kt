package com.selrolix.mdk.ar

import com.selrolix.SelroLixException

/**
 * Exceptions categories.
 */
abstract class ARException(message: String, cause: Throwable? = null) : SelroLixException(message, cause) {

    /**
     * Core related exception.
     * @param type The error type.
     * @param code The error code.
     * @param message The error message.
     */
    class Core(val type: Int, val code: Int, message: String) : ARException(message)
}
