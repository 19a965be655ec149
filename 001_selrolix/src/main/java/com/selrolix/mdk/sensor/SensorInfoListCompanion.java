package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SensorInfoListCompanion {
    @NotNull
    public final KSerializer<SensorInfoList> serializer() {
        // Returns the shared SensorInfoListSerializer, which handles SensorInfoList values.
        return SensorInfoListSerializer.INSTANCE;
    }
}
