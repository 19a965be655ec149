/*
 * Returns BootCommand's serializer by reading its lazily initialized serializerLazy value,
 * computed on first access.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class EntryCompanion
{
    @NotNull
    public final KSerializer<BootCommand> serializer()
    {
        return (KSerializer) BootCommand.serializerLazy.getValue();
    }
}
