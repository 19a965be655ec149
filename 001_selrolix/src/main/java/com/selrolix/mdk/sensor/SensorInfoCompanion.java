/*
 * Returns the SensorInfoSerializer singleton as SensorInfo's serializer, so every call gives one
 * instance.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SensorInfoCompanion {
   @NotNull
   public final KSerializer<SensorInfo> serializer() {
      return SensorInfoSerializer.INSTANCE;
   }
}
