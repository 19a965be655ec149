/*
 * Returns the shared HandshakeRequestSerializer instance, typed as a KSerializer for
 * HandshakeRequest.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class HandshakeRequestCompanion {
   @NotNull
   public final KSerializer<HandshakeRequest> serializer() {
      return (KSerializer)HandshakeRequestSerializer.instance;
   }
}
