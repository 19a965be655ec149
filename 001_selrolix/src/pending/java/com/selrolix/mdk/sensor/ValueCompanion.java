/*
 * Returns the shared OptionsSerializer instance as the KSerializer for Options values.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ValueCompanion {
   @NotNull
   public final KSerializer<Options> serializer() {
      return OptionsSerializer.INSTANCE;
   }
}
