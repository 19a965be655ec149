/*
 * Returns the TelemetryRecordSerializer singleton as TelemetryRecord's serializer; each call gives
 * that instance.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TelemetryRecordCompanion {
   @NotNull
   public final KSerializer<TelemetryRecord> serializer() {
      return TelemetryRecordSerializer.INSTANCE;
   }
}
