/*
 * Serializable authentication payload; its public constructor fixes os to "android" and lib to
 * "gipscore" and takes the remaining fields, with user optional.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthenticationRequest private constructor(val os:String, val lib:String, val ver:String, val app:String, val device:String, val devKey:String, val authKey:String, val requestActivation:Boolean, val user:UserInfo?=null) {
  constructor(ver:String, app:String, device:String, devKey:String, authKey:String, requestActivation:Boolean, user:UserInfo?) : this("android", "gipscore", ver, app, device, devKey, authKey, requestActivation, user)
}
