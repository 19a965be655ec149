/*
 * Hands out the shared AuthenticationRequestSerializer instance as the KSerializer for
 * AuthenticationRequest values.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AuthenticationRequestCompanion {
   @NotNull
   public final KSerializer<AuthenticationRequest> serializer() {
      return AuthenticationRequestSerializer.INSTANCE;
   }
}
