/*
 * Converts a SensorInfoList to and from any kotlinx.serialization format as a structure with one
 * required element, "sensors". That element's serializer comes from index 0 of the lazily built
 * SensorInfoList.typeSerializers array. deserialize records in a bit mask whether the element
 * arrived and passes the mask with the list to the SensorInfoList(int, List) constructor.
 * serialize always writes the single element. The one shared INSTANCE is also what
 * SensorInfoListCompanion hands out.
 */
package com.selrolix.mdk.sensor;

import java.util.List;

import kotlin.Lazy;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import org.jetbrains.annotations.NotNull;

public final class SensorInfoListSerializer implements GeneratedSerializer {

    @NotNull
    private static final SerialDescriptor descriptor;

    @NotNull
    public static final SensorInfoListSerializer INSTANCE = new SensorInfoListSerializer();

    static {
        // Static initialisers run in source order, so INSTANCE is already assigned here and the
        // descriptor gets a non-null owner; moving this block above the INSTANCE field would pass
        // null. The serial name given here is the name formats see, not the Java class name.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.sensors.AndroidSensorReader.HardwareInfo", INSTANCE, 1);
        // false marks "sensors" as required rather than optional.
        serialDescriptor.addElement("sensors", false);
        descriptor = serialDescriptor;
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    @NotNull
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    @NotNull
    public KSerializer[] childSerializers() {
        return new KSerializer[]{(KSerializer) SensorInfoList.typeSerializers[0].getValue()};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    @NotNull
    public SensorInfoList deserialize(@NotNull Decoder decoder) {
        List sensors;
        int mask;
        SerialDescriptor desc = getDescriptor();
        CompositeDecoder composite = decoder.beginStructure(desc);
        Lazy[] serializers = SensorInfoList.typeSerializers;
        // A format that answers true promises every element in declaration order, so the one
        // element is read directly and mask is set to 1 without a loop.
        if (composite.decodeSequentially()) {
            sensors = (List) composite.decodeSerializableElement(desc, 0, (DeserializationStrategy) serializers[0].getValue(), null);
            mask = 1;
        } else {
            boolean reading = true;
            // bit n is set once element n has been read
            int readMask = 0;
            List readSensors = null;
            while (reading) {
                // -1 is the decoder's end-of-structure signal; any index other than 0 cannot
                // belong to this one-element descriptor.
                int index = composite.decodeElementIndex(desc);
                if (index == -1) {
                    reading = false;
                } else if (index != 0) {
                    throw new UnknownFieldException(index);
                } else {
                    // The list read so far is passed as the previous value, so a repeated
                    // "sensors" key is decoded with the earlier result available to the format.
                    readSensors = (List) composite.decodeSerializableElement(desc, 0, (DeserializationStrategy) serializers[0].getValue(), readSensors);
                    readMask |= 1;
                }
            }
            sensors = readSensors;
            mask = readMask;
        }
        composite.endStructure(desc);
        // If "sensors" never appeared, mask stays 0 and sensors stays null; the mask lets the
        // constructor see that element 0 was absent.
        return new SensorInfoList(mask, sensors);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(@NotNull Encoder encoder, @NotNull Object value) {
        SensorInfoList sensorInfoList = (SensorInfoList) value;
        SerialDescriptor desc = getDescriptor();
        CompositeEncoder composite = encoder.beginStructure(desc);
        composite.encodeSerializableElement(desc, 0, (SerializationStrategy) SensorInfoList.typeSerializers[0].getValue(), sensorInfoList.sensors);
        composite.endStructure(desc);
    }
}
