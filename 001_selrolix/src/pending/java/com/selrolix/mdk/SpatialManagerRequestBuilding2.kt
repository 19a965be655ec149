/*
 * Holds the locals of a suspended requestBuilding call, including site and building lookups, the
 * cursor and the callback.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selrolix.mdk

import com.selrolix.mdk.spatial.Building
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SpatialManagerRequestBuilding2 constructor(
    val outer: SpatialManager,
    completion: Continuation<Any?>?,
): ContinuationImpl(completion) {
    var force: Boolean = false
    var buildingId: Any? = null
    var building: Building? = null
    var sites: Any? = null
    var site: Any? = null
    var list: Any? = null
    var siteResult: Any? = null
    var cursor: Any? = null
    var buildingResult: Any? = null
    var callback: Any? = null
    var loaded: Any? = null
    var temp: Any? = null
    var label: Int = 0
    /**
     * The resumed value goes into buildingResult, not a plain result field.
     */
    protected override fun invokeSuspend(result: Result<Any?>): Any? {
        buildingResult = result
        // The sign bit is set on label before re-entering requestBuilding. The null and false
        // arguments carry no state; this object carries it all.
        label = label or Int.MIN_VALUE
        return outer.requestBuilding(null, null, false, this)
    }
}
