package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class HardwareInfoCompanion {
    @NotNull
    public final KSerializer<SensorInfoList> serializer() {
        // Returns the shared HardwareInfoSerializer, which handles SensorInfoList values.
        return HardwareInfoSerializer.INSTANCE;
    }
}
