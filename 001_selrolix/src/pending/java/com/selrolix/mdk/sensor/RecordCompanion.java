/*
 * Returns the shared DeviceInfoSerializer singleton as the serializer for DeviceInfo values.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class RecordCompanion {
   @NotNull
   public final KSerializer<DeviceInfo> serializer() {
      return DeviceInfoSerializer.INSTANCE;
   }
}
