/*
 * Builds a new SerializableWrapperSerializer for OdataResponse around the given element serializer
 * on every call, without caching.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SerializableWrapperCompanion {
   @NotNull
   public final <T> KSerializer<OdataResponse<T>> serializer(@NotNull KSerializer<T> typeSerial0) {
      return new SerializableWrapperSerializer(typeSerial0);
   }
}
