package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the serializer accessor for MetricsSnapshot, reached through its Companion field.
 */
public final class MetricsSnapshotCompanion {
   @NotNull
   public final KSerializer<MetricsSnapshot> serializer() {
      return TimestampsSerializer.instance;
   }
}
