package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the serializer accessor for SettingsRecord, reached through SettingsRecord.Companion.
 */
public final class SettingsRecordCompanion {
   @NotNull
   public final KSerializer<SettingsRecord> serializer() {
      return ThrottlingOptionsSerializer.INSTANCE;
   }
}
