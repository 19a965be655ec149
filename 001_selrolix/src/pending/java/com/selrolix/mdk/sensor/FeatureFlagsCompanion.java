/*
 * Gives the serializer for FeatureFlags, always the shared ConfigSerializer singleton instance.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class FeatureFlagsCompanion {
   @NotNull
   public final KSerializer<FeatureFlags> serializer() {
      return ConfigSerializer.INSTANCE;
   }
}
