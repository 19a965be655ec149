/*
 * Serializable record of a remote auxiliary file's length and unsigned version, stored under a
 * fixed serial name.
 */
package com.selrolix.mdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.selrolix.mdk.SpatialManager.requestAuxiliaryFileStatus.RemoteFileInfo")
internal class SpatialManagerRequestAuxiliaryFileStatusRemoteFileInfo constructor(val length: Long, val version: UInt)
