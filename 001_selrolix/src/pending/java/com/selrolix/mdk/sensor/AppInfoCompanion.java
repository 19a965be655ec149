/*
 * Supplies the AppInfo serializer by returning the single shared AppInfoSerializer instance.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AppInfoCompanion {
    @NotNull
    public final KSerializer<AppInfo> serializer() {
        return AppInfoSerializer.INSTANCE;
    }
}
