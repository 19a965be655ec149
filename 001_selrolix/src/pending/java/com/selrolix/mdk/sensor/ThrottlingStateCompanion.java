package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the serializer accessor for ThrottlingState, reached through its Companion field.
 */
public final class ThrottlingStateCompanion {
   @NotNull
   public final KSerializer<ThrottlingState> serializer() {
      return TimestampsSerializer.instance;
   }
}
