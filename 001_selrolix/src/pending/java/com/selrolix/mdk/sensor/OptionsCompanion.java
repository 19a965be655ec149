/*
 * Returns the shared BleTelemetryOptionsSerializer singleton as the serializer for
 * BleTelemetryOptions objects.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class OptionsCompanion
{
    @NotNull
    public final KSerializer<BleTelemetryOptions> serializer()
    {
        return (KSerializer) BleTelemetryOptionsSerializer.INSTANCE;
    }
}
