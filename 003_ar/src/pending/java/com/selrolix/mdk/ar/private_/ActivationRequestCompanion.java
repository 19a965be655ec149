/*
 * Exposes the shared ActivationRequestSerializer singleton as the KSerializer used to encode and
 * decode ActivationRequest values.
 */
package com.selrolix.mdk.ar.private_;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ActivationRequestCompanion {
    @NotNull
    public final KSerializer<ActivationRequest> serializer() {
        return ActivationRequestSerializer.INSTANCE;
    }
}
