package com.selrolix.mdk.sensor;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Serializable
public final class Credentials
{
    @NotNull
    public final String endpoint;

    @Nullable
    public final String username;

    @NotNull
    public final String password;

    @Nullable
    public final String token;

    @NotNull
    public static final UsageLogCompanion Companion = new UsageLogCompanion();

    public Credentials(@NotNull final String endpoint, @Nullable final String username, @NotNull final String password, @Nullable final String token)
    {
        // Throws NullPointerException for a null endpoint or password before any field is
        // assigned.
        endpoint.getClass();
        password.getClass();
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        this.token = token;
    }

    public Credentials(final int seen0, final String endpoint, final String username, final String password, final String token)
    {
        // Mask 15 covers all four elements, so decoding fails unless every one was present,
        // including the nullable username and token.
        if (15 != (seen0 & 15)) {
            PluginExceptionsKt.throwMissingFieldException(seen0, 15, UsageLogSerializer.INSTANCE.getDescriptor());
        }
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        this.token = token;
    }
}
