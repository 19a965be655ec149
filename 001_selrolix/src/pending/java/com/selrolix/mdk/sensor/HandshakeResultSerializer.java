/*
 * Encodes and decodes HandshakeResult with kotlinx.serialization as six elements: configFile,
 * configVersion, modelCalibrationData, modelCalibrationVersion, settings and settingsVersion. Each
 * element at an even index is nullable content and is followed by its unsigned version. The map
 * serializer for settings comes from slot 4 of the lazy array HandshakeResult.$childSerializers,
 * which childSerializers, deserialize and serialize all read. Decoding records the elements
 * present as a bitmask and passes it with the values to the HandshakeResult constructor; encoding
 * writes all six elements in index order.
 */
package com.selrolix.mdk.sensor;

import java.util.Map;

import kotlin.Lazy;
import kotlin.UInt;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.UIntSerializer;

import org.jetbrains.annotations.NotNull;

public final class HandshakeResultSerializer implements GeneratedSerializer {

    @NotNull
    private static final SerialDescriptor descriptor;
    /**
     * Single shared instance, assigned before the descriptor is built with it.
     */
    public static final HandshakeResultSerializer INSTANCE;

    static {
        HandshakeResultSerializer handshakeResultSerializer = new HandshakeResultSerializer();
        INSTANCE = handshakeResultSerializer;
        // Element count 6 must match the six addElement calls and the case indexes below.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.HandshakeResult", handshakeResultSerializer, 6);
        // false lists the element as required in the descriptor, even for the nullable ones.
        pluginGeneratedSerialDescriptor.addElement("configFile", false);
        pluginGeneratedSerialDescriptor.addElement("configVersion", false);
        pluginGeneratedSerialDescriptor.addElement("modelCalibrationData", false);
        pluginGeneratedSerialDescriptor.addElement("modelCalibrationVersion", false);
        pluginGeneratedSerialDescriptor.addElement("settings", false);
        pluginGeneratedSerialDescriptor.addElement("settingsVersion", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    @NotNull
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    @NotNull
    public final KSerializer[] childSerializers() {
        // Only slot 4 of this lazy array is used; getValue initializes it on first access.
        Lazy[] childSerializers = HandshakeResult.$childSerializers;
        // Index order 0 to 5: nullable string, UInt, nullable string, UInt, nullable settings map,
        // UInt.
        return new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), UIntSerializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), UIntSerializer.INSTANCE, BuiltinSerializersKt.getNullable((KSerializer) childSerializers[4].getValue()), UIntSerializer.INSTANCE};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    @NotNull
    public final Object deserialize(@NotNull Decoder decoder) {
        // Bitmask of decoded elements, with bit i for element i.
        int seen;
        String configFile = null;
        UInt configVersion = null;
        String modelCalibrationData = null;
        UInt modelCalibrationVersion = null;
        Map settings = null;
        UInt settingsVersion = null;
        boolean done = true;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        // Fetched before decoding, so both branches use the same settings serializer.
        Lazy[] childSerializers = HandshakeResult.$childSerializers;
        // Sequential formats read all six elements directly in index order.
        if (compositeDecoder.decodeSequentially()) {
            configFile = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, configFile);
            configVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 1, UIntSerializer.INSTANCE, configVersion);
            modelCalibrationData = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, modelCalibrationData);
            modelCalibrationVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, UIntSerializer.INSTANCE, modelCalibrationVersion);
            settings = (Map) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 4, (DeserializationStrategy) childSerializers[4].getValue(), settings);
            settingsVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, UIntSerializer.INSTANCE, settingsVersion);
            // 63 is 0b111111: all six bits are set.
            seen = 63;
        } else {
            int mask = 0;
            while (done) {
                // Returns -1 once the input has no more elements, which ends the loop.
                int decodeElementIndex = compositeDecoder.decodeElementIndex(serialDescriptor);
                switch (decodeElementIndex) {
                    case -1:
                        done = false;
                        break;
                    case 0:
                        configFile = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, configFile);
                        // Example: input carrying configFile, configVersion,
                        // modelCalibrationVersion and settingsVersion ends with mask 1 | 2 | 8 |
                        // 32 = 43.
                        mask |= 1;
                        break;
                    case 1:
                        configVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 1, UIntSerializer.INSTANCE, configVersion);
                        mask |= 2;
                        break;
                    case 2:
                        modelCalibrationData = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, modelCalibrationData);
                        mask |= 4;
                        break;
                    case 3:
                        modelCalibrationVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, UIntSerializer.INSTANCE, modelCalibrationVersion);
                        mask |= 8;
                        break;
                    case 4:
                        // The previous value passed in is whatever settings holds so far, which is
                        // null unless index 4 appeared earlier.
                        settings = (Map) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 4, (DeserializationStrategy) childSerializers[4].getValue(), settings);
                        mask |= 16;
                        break;
                    case 5:
                        settingsVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, UIntSerializer.INSTANCE, settingsVersion);
                        mask |= 32;
                        break;
                    default:
                        // Indexes outside 0 to 5 stop decoding with an exception.
                        throw new UnknownFieldException(decodeElementIndex);
                }
            }
            seen = mask;
        }
        // Reached only when nothing above threw.
        compositeDecoder.endStructure(serialDescriptor);
        // Fields missing from the input stay null; seen tells the constructor which ones were
        // present.
        return new HandshakeResult(seen, configFile, configVersion, modelCalibrationData, modelCalibrationVersion, settings, settingsVersion);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(@NotNull Encoder encoder, @NotNull Object value) {
        // A value that is not a HandshakeResult fails this cast.
        HandshakeResult result = (HandshakeResult) value;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        Lazy[] childSerializers = HandshakeResult.$childSerializers;
        compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, result.configFile);
        // Versions are held unboxed, so they are wrapped in UInt for the generic encoder.
        compositeEncoder.encodeSerializableElement(serialDescriptor, 1, UIntSerializer.INSTANCE, UInt.box_impl(result.configVersion));
        compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, result.modelCalibrationData);
        compositeEncoder.encodeSerializableElement(serialDescriptor, 3, UIntSerializer.INSTANCE, UInt.box_impl(result.modelCalibrationVersion));
        // settings may be null; the nullable encoder writes it in either case.
        compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 4, (SerializationStrategy) childSerializers[4].getValue(), result.settings);
        compositeEncoder.encodeSerializableElement(serialDescriptor, 5, UIntSerializer.INSTANCE, UInt.box_impl(result.settingsVersion));
        compositeEncoder.endStructure(serialDescriptor);
    }
}
