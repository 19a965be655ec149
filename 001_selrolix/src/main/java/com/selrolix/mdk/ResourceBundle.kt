package com.selrolix.mdk

/**
 * Resource bundle
 *
 * @property name Bundle name
 * @property path Bundle path
 * @property version Bundle version
 */
public data class ResourceBundle(val name: String, val path: String, val version: UInt)
