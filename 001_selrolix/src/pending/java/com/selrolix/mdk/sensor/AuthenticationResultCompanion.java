/*
 * Returns the shared AuthenticationResultSerializer so callers can get the serializer for
 * AuthenticationResult.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AuthenticationResultCompanion
{
    @NotNull
    public final KSerializer<AuthenticationResult> serializer() {
        return AuthenticationResultSerializer.INSTANCE;
    }
}
