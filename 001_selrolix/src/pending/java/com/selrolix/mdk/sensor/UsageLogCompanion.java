/*
 * Hands out the shared UsageLogSerializer instance that encodes and decodes UsageLog values.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UsageLogCompanion {
   @NotNull
   public final KSerializer<UsageLog> serializer() {
      return UsageLogSerializer.INSTANCE;
   }
}
