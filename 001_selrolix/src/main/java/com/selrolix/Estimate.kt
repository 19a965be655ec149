package com.selrolix

/**
 * An estimated value with its uncertainty. The uncertainty array is stored as passed, so later
 * changes by the caller show through here.
 */
class Estimate<T>(val value: T, val uncertainty: FloatArray)
