/*
 * Encodes and decodes ActivationResult as a two-element kotlinx.serialization structure: a
 * required activationKey string and an optional, nullable settings string. The static initializer
 * sets up the singleton and its descriptor, which both directions share. Decoding tracks in a
 * bitmask which elements were read. It then hands that mask, together with the values, to the
 * ActivationResult constructor instead of checking for missing elements here.
 */
package com.selrolix.mdk.ar.private_;

import kotlinx.serialization.KSerializer;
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

import org.jetbrains.annotations.NotNull;

public final class ActivationResultSerializer implements GeneratedSerializer {
    public static final ActivationResultSerializer INSTANCE;

    @NotNull
    private static final SerialDescriptor descriptor;

    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * settings uses a nullable string serializer so that an explicit null can be written and read.
     */
    public final KSerializer[] childSerializers() {
        return new KSerializer[] {
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)BuiltinSerializersKt.getNullable((KSerializer)StringSerializer.INSTANCE)};
    }

    public final void serialize(Encoder encoder, Object obj) {
        ActivationResult result = (ActivationResult) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        CompositeEncoder elements = output;
        // activationKey is always written, and only settings may be skipped.
        elements.encodeStringElement(desc, 0, result.activationKey);
        // The optional "settings" element is written only when non-null or when defaults are encoded
        if (elements.shouldEncodeElementDefault(desc, 1) || (result.settings != null)) {
            output.encodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, result.settings);
        }
        output.endStructure(desc);
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        boolean done = true;
        int bitMask = 0;
        String activationKey = null;
        String settings = null;
        if (input.decodeSequentially()) {
            activationKey = input.decodeStringElement(desc, 0);
            // The current settings value, still null at this point, is passed as the previous
            // value for the element.
            settings = (String)input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, settings);
            // 3 is binary 11, meaning both elements were read.
            bitMask = 3;
        } else {
            while (done) {
                String value = null;
                // Element 0 sets bit 1 and element 1 sets bit 2, so a structure without settings
                // ends with mask 1, and unknown indices throw UnknownFieldException.
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    case -1: {
                        done = false;
                        continue;
                    }
                    default: {
                        break;
                    }
                    case 0: {
                        value = input.decodeStringElement(desc, 0);
                        bitMask |= 1;
                        activationKey = value;
                        continue;
                    }
                    case 1: {
                        value = (String)input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, settings);
                        bitMask |= 2;
                        settings = value;
                        continue;
                    }
                }
                throw new UnknownFieldException(index);
            }
        }
        input.endStructure(desc);
        // No missing-field check happens in this method, so input lacking activationKey still
        // reaches the constructor with a null key and a mask without bit 1.
        return new ActivationResult(bitMask, activationKey, settings);
    }

    static {
        ActivationResultSerializer instance = new ActivationResultSerializer();
        INSTANCE = instance;
        PluginGeneratedSerialDescriptor generated = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.ar.internal.Client.ActivationResult", instance, 2);
        PluginGeneratedSerialDescriptor descriptorBuilder = generated;
        descriptorBuilder.addElement("activationKey", false);
        // true marks settings as optional, matching its conditional write in serialize.
        descriptorBuilder.addElement("settings", true);
        descriptor = (SerialDescriptor)generated;
    }
}
