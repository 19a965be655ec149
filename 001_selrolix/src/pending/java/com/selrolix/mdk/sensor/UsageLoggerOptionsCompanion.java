/*
 * Returns the shared UsageLoggerOptionsSerializer as the KSerializer used for UploadConfig values.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UsageLoggerOptionsCompanion {
   @NotNull
   public final KSerializer<UploadConfig> serializer() {
      return UsageLoggerOptionsSerializer.INSTANCE;
   }
}
