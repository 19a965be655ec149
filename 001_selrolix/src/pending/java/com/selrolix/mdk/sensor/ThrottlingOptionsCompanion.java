package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the serializer accessor for ThrottlingOptions, reached through ThrottlingOptions.Companion.
 */
public final class ThrottlingOptionsCompanion {
   @NotNull
   public final KSerializer<ThrottlingOptions> serializer() {
      return ThrottlingOptionsSerializer.INSTANCE;
   }
}
