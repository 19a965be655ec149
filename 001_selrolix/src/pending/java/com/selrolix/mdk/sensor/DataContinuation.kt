@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selrolix.mdk.sensor

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of MqttConnection.readConnAck; ContinuationImpl is internal to the Kotlin standard library.
class DataContinuation(val owner:MqttConnection, completion:ContinuationImpl):ContinuationImpl(completion) {
  var data:ByteArray?=null
  var result:Result<Any?> = Result.success(null)
  var label:Int=0

  /**
   * The result is stored before re-entering readConnAck, which reads it from here.
   */
  override fun invokeSuspend(result:Result<Any?>):Any? {
    this.result=result
    // The sign bit marks a resume; the lower bits keep the saved step.
    label=label or Integer.MIN_VALUE
    return owner.readConnAck(this)
  }
}
