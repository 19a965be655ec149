/*
 * Converts FeatureFlags to and from kotlinx.serialization formats as a structure of four optional
 * booleans, at indices 0 to 3. When encoding, a flag that is false is left out unless the format
 * asks for defaults. Decoding reads either all four in order or any subset by index, and records
 * which ones appeared in a bit mask. The mask and the four values are then passed to the
 * FeatureFlags constructor. The descriptor and INSTANCE are built once in the static block.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import org.jetbrains.annotations.NotNull;

public final class ConfigSerializer implements GeneratedSerializer {
    @NotNull
    private static final SerialDescriptor descriptor;
    public static final ConfigSerializer INSTANCE;
    
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }
    
    /**
     * One boolean serializer per element, in the same index order as the descriptor.
     */
    public final KSerializer[] childSerializers() {
        final BooleanSerializer booleanSerializer = BooleanSerializer.INSTANCE;
        return new KSerializer[] { booleanSerializer, booleanSerializer, booleanSerializer, booleanSerializer };
    }
    
    public final void serialize(final Encoder encoder, final Object o) {
        final FeatureFlags featureFlags = (FeatureFlags)o;
        final SerialDescriptor descriptor = ConfigSerializer.descriptor;
        final CompositeEncoder beginStructure = encoder.beginStructure(descriptor);
        // False is treated as the default, so it is written only when the format asks for
        // defaults; true is always written. The same rule holds for the three flags below.
        if (beginStructure.shouldEncodeElementDefault(descriptor, 0) || featureFlags.deferred) {
            beginStructure.encodeBooleanElement(descriptor, 0, featureFlags.deferred);
        }
        if (beginStructure.shouldEncodeElementDefault(descriptor, 1) || featureFlags.instant) {
            beginStructure.encodeBooleanElement(descriptor, 1, featureFlags.instant);
        }
        if (beginStructure.shouldEncodeElementDefault(descriptor, 2) || featureFlags.usage) {
            beginStructure.encodeBooleanElement(descriptor, 2, featureFlags.usage);
        }
        if (beginStructure.shouldEncodeElementDefault(descriptor, 3) || featureFlags.trace) {
            beginStructure.encodeBooleanElement(descriptor, 3, featureFlags.trace);
        }
        beginStructure.endStructure(descriptor);
    }
    
    @Override
    public final Object deserialize(final Decoder decoder) {
        final SerialDescriptor descriptor = ConfigSerializer.descriptor;
        final CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
        // Each bit of seenMask records that the element with that index was read
        int seenMask;
        boolean deferred;
        boolean instant;
        boolean usage;
        boolean trace;
        // Sequential mode means the format delivers every element in declared order, so there is
        // no index loop.
        if (beginStructure.decodeSequentially()) {
            deferred = beginStructure.decodeBooleanElement(descriptor, 0);
            instant = beginStructure.decodeBooleanElement(descriptor, 1);
            usage = beginStructure.decodeBooleanElement(descriptor, 2);
            trace = beginStructure.decodeBooleanElement(descriptor, 3);
            // 15 is binary 1111, which marks all four elements as read.
            seenMask = 15;
        }
        else {
            boolean reading = true;
            // A flag that never appears in the input stays false and keeps its mask bit clear.
            usage = false;
            seenMask = 0;
            trace = false;
            instant = false;
            deferred = false;
            while (reading) {
                final int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
                switch (decodeElementIndex) {
                    default: {
                        // Any index outside 0 to 3 is rejected rather than skipped.
                        throw new UnknownFieldException(decodeElementIndex);
                    }
                    // -1 is CompositeDecoder.DECODE_DONE, which ends the loop.
                    case -1: {
                        reading = false;
                        continue;
                    }
                    case 0: {
                        deferred = beginStructure.decodeBooleanElement(descriptor, 0);
                        // Worked example: input holding only instant and trace sets 0x2 and 0x8,
                        // so the mask is 10, and deferred and usage stay false.
                        seenMask |= 0x1;
                        continue;
                    }
                    case 1: {
                        instant = beginStructure.decodeBooleanElement(descriptor, 1);
                        seenMask |= 0x2;
                        continue;
                    }
                    case 2: {
                        usage = beginStructure.decodeBooleanElement(descriptor, 2);
                        seenMask |= 0x4;
                        continue;
                    }
                    case 3: {
                        trace = beginStructure.decodeBooleanElement(descriptor, 3);
                        seenMask |= 0x8;
                        continue;
                    }
                }
            }
        }
        beginStructure.endStructure(descriptor);
        // The mask goes to FeatureFlags together with the values that were decoded.
        return new FeatureFlags(seenMask, deferred, instant, usage, trace);
    }
    
    static {
        // INSTANCE must be assigned first because the descriptor below is built with it as its
        // serializer.
        INSTANCE = new ConfigSerializer();
        // The serial name given here is the one formats see, not the FeatureFlags class name.
        final PluginGeneratedSerialDescriptor eventDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.Testing.Options.Event", INSTANCE, 4);
        // The true argument marks each of the four elements as optional.
        eventDescriptor.addElement("deferred", true);
        eventDescriptor.addElement("instant", true);
        eventDescriptor.addElement("usage", true);
        eventDescriptor.addElement("trace", true);
        descriptor = eventDescriptor;
    }
}
