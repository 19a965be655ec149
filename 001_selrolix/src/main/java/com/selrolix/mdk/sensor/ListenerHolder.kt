package com.selrolix.mdk.sensor

import com.selrolix.mdk.LocationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** What a stopped localization run leaves for its last deliveries: its scope, mutex and listener. */
internal class ListenerHolder(val scope: CoroutineScope, val mutex: Mutex, val listener: LocationListener)
