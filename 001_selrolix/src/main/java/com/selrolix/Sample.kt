package com.selrolix

/**
 * A value taken at a given time.
 */
class Sample<T>(val timestamp: Long, val value: T)
