/*
 * Exposes the shared ActivationResultSerializer singleton as the KSerializer used to encode and
 * decode ActivationResult values.
 */
package com.selrolix.mdk.ar.private_;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ActivationResultCompanion {
    @NotNull
    public final KSerializer<ActivationResult> serializer() {
        return ActivationResultSerializer.INSTANCE;
    }
}
