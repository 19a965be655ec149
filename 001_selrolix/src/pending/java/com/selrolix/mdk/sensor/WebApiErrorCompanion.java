/*
 * Returns the WebApiErrorSerializer singleton as WebApiError's serializer; every call gives that
 * instance.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class WebApiErrorCompanion {
   @NotNull
   public final KSerializer<WebApiError> serializer() {
      return WebApiErrorSerializer.INSTANCE;
   }
}
