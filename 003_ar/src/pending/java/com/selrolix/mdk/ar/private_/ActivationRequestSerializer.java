/*
 * Encodes and decodes ActivationRequest as a kotlinx.serialization structure of seven required
 * string elements: os, lib, ver, app, device, devKey and authKey. The static initializer creates
 * the singleton and its descriptor, which serialize and deserialize both use, so element indices 0
 * to 6 line up with the wire names. Serialization writes every element in index order.
 * Deserialization accepts either sequential or index-driven input, records each element it reads
 * as a bit, and rejects input that lacks any element or gives an unknown index.
 */
package com.selrolix.mdk.ar.private_;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class ActivationRequestSerializer implements GeneratedSerializer {
    public static final ActivationRequestSerializer INSTANCE;

    @NotNull
    private static final SerialDescriptor descriptor;

    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Returns one string serializer per element, in the same order as the descriptor's elements.
     */
    public final KSerializer[] childSerializers() {
        return new KSerializer[] {
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)StringSerializer.INSTANCE,
                (KSerializer)StringSerializer.INSTANCE};
    }

    /**
     * Writes all seven elements unconditionally, so none can be left out of the output, and obj
     * must be an ActivationRequest or the cast throws ClassCastException.
     */
    public final void serialize(Encoder encoder, Object obj) {
        ActivationRequest request = (ActivationRequest) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        CompositeEncoder elements = output;
        elements.encodeStringElement(desc, 0, request.getOs());
        elements.encodeStringElement(desc, 1, request.getLib());
        elements.encodeStringElement(desc, 2, request.getVer());
        elements.encodeStringElement(desc, 3, request.getApp());
        elements.encodeStringElement(desc, 4, request.getDevice());
        elements.encodeStringElement(desc, 5, request.getDevKey());
        // output and elements are the same encoder, and endStructure must come after the last
        // element.
        output.encodeStringElement(desc, 6, request.getAuthKey());
        output.endStructure(desc);
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        // Stays true until the decoder reports the end of the structure.
        boolean done = true;
        int bitMask = 0;
        String os = null;
        String lib = null;
        String version = null;
        String app = null;
        String device = null;
        String devKey = null;
        String authKey = null;
        // When the format promises the elements in declaration order, all seven are read directly
        // and the mask is set to 127, binary 1111111, one bit per element.
        if (input.decodeSequentially()) {
            os = input.decodeStringElement(desc, 0);
            lib = input.decodeStringElement(desc, 1);
            version = input.decodeStringElement(desc, 2);
            app = input.decodeStringElement(desc, 3);
            device = input.decodeStringElement(desc, 4);
            devKey = input.decodeStringElement(desc, 5);
            authKey = input.decodeStringElement(desc, 6);
            bitMask = 127;
        } else {
            while (done) {
                int index = input.decodeElementIndex(desc);
                // Each element index sets bit 1 << index, so device at index 4 sets 16, and a
                // repeated element simply overwrites the earlier value.
                switch (index) {
                    // -1 is CompositeDecoder.DECODE_DONE, the end of the structure.
                    case -1: {
                        done = false;
                        continue;
                    }
                    // Any index outside -1 to 6 breaks out of the switch and reaches the
                    // UnknownFieldException below.
                    default: {
                        break;
                    }
                    case 0: {
                        os = input.decodeStringElement(desc, 0);
                        bitMask |= 1;
                        continue;
                    }
                    case 1: {
                        lib = input.decodeStringElement(desc, 1);
                        bitMask |= 2;
                        continue;
                    }
                    case 2: {
                        version = input.decodeStringElement(desc, 2);
                        bitMask |= 4;
                        continue;
                    }
                    case 3: {
                        app = input.decodeStringElement(desc, 3);
                        bitMask |= 8;
                        continue;
                    }
                    case 4: {
                        device = input.decodeStringElement(desc, 4);
                        bitMask |= 16;
                        continue;
                    }
                    case 5: {
                        devKey = input.decodeStringElement(desc, 5);
                        bitMask |= 32;
                        continue;
                    }
                    case 6: {
                        authKey = input.decodeStringElement(desc, 6);
                        bitMask |= 64;
                        continue;
                    }
                }
                throw new UnknownFieldException(index);
            }
        }
        input.endStructure(desc);
        // The mask tells which of the seven elements were actually read; all of them are required.
        if (bitMask != 127) {
            // For example, a mask of 63 means authKey was never read, and the exception reports it
            // as missing.
            PluginExceptionsKt.throwMissingFieldException(bitMask, 127, desc);
        }
        return new ActivationRequest(os, lib, version, app, device, devKey, authKey);
    }

    static {
        // The descriptor is built around this instance, so INSTANCE is set first.
        ActivationRequestSerializer instance = new ActivationRequestSerializer();
        INSTANCE = instance;
        // The serial name and the element count of 7 must match the seven addElement calls and the
        // indices used above.
        PluginGeneratedSerialDescriptor generated = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.ar.internal.Client.ActivationRequest", instance, 7);
        PluginGeneratedSerialDescriptor descriptorBuilder = generated;
        // These are wire names, the same as the request's property names. False marks each
        // element as not optional.
        descriptorBuilder.addElement("os", false);
        descriptorBuilder.addElement("lib", false);
        descriptorBuilder.addElement("ver", false);
        descriptorBuilder.addElement("app", false);
        descriptorBuilder.addElement("device", false);
        descriptorBuilder.addElement("devKey", false);
        descriptorBuilder.addElement("authKey", false);
        descriptor = (SerialDescriptor)generated;
    }
}
