package com.selrolix.mdk.ai

import com.selrolix.SelroLixException

/**
 * Exceptions categories.
 */
abstract class AIException(message: String, cause: Throwable? = null) : SelroLixException(message, cause) {

    /**
     * Core related exception.
     * @param type The error type.
     * @param code The error code.
     * @param message The error message.
     */
    class Core(val type: Int, val code: Int, message: String) : AIException(message)
}
