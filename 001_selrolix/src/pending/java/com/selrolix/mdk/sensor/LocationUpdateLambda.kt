/*
 * Builds a coroutine block that, while holding CoreEventListener.mutex, passes the location to the
 * listener only in LOCALIZATION mode.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.Location
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

fun updateLocation(location: Location): suspend CoroutineScope.() -> Unit = {
  CoreEventListener.mutex.withLock {
    if (SdkMode.LOCALIZATION == SdkMode.current) CoreEventListener.listener?.onLocationUpdated(location)
  }
}
