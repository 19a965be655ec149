/*
 * Converts BleTelemetryOptions to and from kotlinx.serialization formats through a singleton that
 * owns one 13-element descriptor. The element indices 0 to 12 fixed in the static block are the
 * same ones used by childSerializers, serialize and deserialize, so any reorder must change all
 * four together. Only address is marked required. serialize always writes address and writes each
 * other field only when the encoder wants defaults or the value differs from a hardcoded default.
 * deserialize collects values plus a bit mask of which elements arrived and hands both to a
 * BleTelemetryOptions constructor.
 */
package com.selrolix.mdk.sensor;

import com.selrolix.mdk.PacketPolicy;

import kotlin.Lazy;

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
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class BleTelemetryOptionsSerializer implements GeneratedSerializer
{
    /**
     * Shared singleton; assigned before the descriptor is built because the descriptor is
     * constructed with a reference to it.
     */
    public static final BleTelemetryOptionsSerializer INSTANCE;
    @NotNull
    private static final SerialDescriptor descriptor;

    static
    {
        final BleTelemetryOptionsSerializer instance = new BleTelemetryOptionsSerializer();
        INSTANCE = instance;
        // The count 13 must match the addElement calls that follow, whose call order assigns
        // element indices 0 to 12.
        final PluginGeneratedSerialDescriptor serialDesc = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.BleTelemetry.Options", instance, 13);
        // false makes address required; every element added after it with true is optional,
        // matching the default checks in serialize.
        serialDesc.addElement("address", false);
        serialDesc.addElement("apiKey", true);
        serialDesc.addElement("secret", true);
        serialDesc.addElement("policy", true);
        serialDesc.addElement("interval", true);
        serialDesc.addElement("minCount", true);
        serialDesc.addElement("maxCount", true);
        serialDesc.addElement("maxPackets", true);
        serialDesc.addElement("totalMaxPackets", true);
        serialDesc.addElement("deviceDrawChance", true);
        serialDesc.addElement("sampleDrawChance", true);
        serialDesc.addElement("iBeaconUpdateInterval", true);
        serialDesc.addElement("eddystoneUpdateInterval", true);
        descriptor = (SerialDescriptor)serialDesc;
    }

    @NotNull
    public SerialDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Returns one serializer per element, in the same index order as the descriptor's elements.
     */
    public KSerializer[] childSerializers()
    {
        final Lazy[] lazySerializers = BleTelemetryOptions.serializers;
        final StringSerializer stringSerializer = StringSerializer.INSTANCE;
        final Object[] childArray = new KSerializer[13];
        childArray[0] = stringSerializer;
        // apiKey and secret may be null, so their string serializer is wrapped as nullable;
        // address at index 0 is not.
        childArray[1] = BuiltinSerializersKt.getNullable((KSerializer)stringSerializer);
        childArray[2] = BuiltinSerializersKt.getNullable((KSerializer)stringSerializer);
        // The policy serializer comes from the lazy array kept on BleTelemetryOptions; getValue
        // builds it on first use.
        childArray[3] = lazySerializers[3].getValue();
        final IntSerializer intSerializer;
        // One IntSerializer instance serves every int element, indices 4 to 8, 11 and 12;
        // FloatSerializer covers 9 and 10.
        childArray[4] = (intSerializer = IntSerializer.INSTANCE);
        childArray[5] = intSerializer;
        childArray[6] = intSerializer;
        childArray[7] = intSerializer;
        childArray[8] = intSerializer;
        final FloatSerializer floatSerializer;
        childArray[9] = (floatSerializer = FloatSerializer.INSTANCE);
        childArray[10] = floatSerializer;
        childArray[11] = intSerializer;
        childArray[12] = intSerializer;
        return (KSerializer[]) childArray;
    }

    public void serialize(Encoder encoder, Object value)
    {
        final BleTelemetryOptions self = (BleTelemetryOptions)value;
        final SerialDescriptor serialDesc = descriptor;
        final CompositeEncoder output = encoder.beginStructure(serialDesc);
        final Lazy[] serializers = BleTelemetryOptions.serializers;
        // address has no default and is always written.
        output.encodeStringElement(serialDesc, 0, self.address);
        // An optional field is written when the encoder asks for defaults or the value differs
        // from the default compared here; for example interval 600 is skipped under a format that
        // drops defaults, while 601 is written.
        if (output.shouldEncodeElementDefault(serialDesc, 1) || (self.apiKey != null))
        {
            output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer.INSTANCE, self.apiKey);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 2) || (self.secret != null))
        {
            output.encodeNullableSerializableElement(serialDesc, 2, StringSerializer.INSTANCE, self.secret);
        }
        // policy is compared by reference with PacketPolicy.ALWAYS, its default.
        if (output.shouldEncodeElementDefault(serialDesc, 3) || (self.policy != PacketPolicy.ALWAYS))
        {
            output.encodeSerializableElement(serialDesc, 3, (SerializationStrategy) serializers[3].getValue(), self.policy);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 4) || (self.interval != 600))
        {
            output.encodeIntElement(serialDesc, 4, self.interval);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 5) || (self.minCount != 3))
        {
            output.encodeIntElement(serialDesc, 5, self.minCount);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 6) || (self.maxCount != 100))
        {
            output.encodeIntElement(serialDesc, 6, self.maxCount);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 7) || (self.maxPackets != 10))
        {
            output.encodeIntElement(serialDesc, 7, self.maxPackets);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 8) || (self.totalMaxPackets != 100))
        {
            output.encodeIntElement(serialDesc, 8, self.totalMaxPackets);
        }
        // The draw chances default to 1.0F; Float.compare returns nonzero for any other value,
        // including NaN, so those values are written.
        if (output.shouldEncodeElementDefault(serialDesc, 9) || (Float.compare(self.deviceDrawChance, 1.0F) != 0))
        {
            output.encodeFloatElement(serialDesc, 9, self.deviceDrawChance);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 10) || (Float.compare(self.sampleDrawChance, 1.0F) != 0))
        {
            output.encodeFloatElement(serialDesc, 10, self.sampleDrawChance);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 11) || (self.iBeaconUpdateInterval != 10))
        {
            output.encodeIntElement(serialDesc, 11, self.iBeaconUpdateInterval);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 12) || (self.eddystoneUpdateInterval != 10))
        {
            output.encodeIntElement(serialDesc, 12, self.eddystoneUpdateInterval);
        }
        // Closes the structure opened by beginStructure, after the last element has been written.
        output.endStructure(serialDesc);
    }

    @NotNull
    public Object deserialize(Decoder decoder)
    {
        final SerialDescriptor serialDesc = descriptor;
        // reading stays true until decodeElementIndex reports that no elements remain.
        boolean reading = true;
        // Bit n of seen is set when element n is read; for example input holding only address and
        // interval gives 1 | 16 = 17.
        int seen = 0;
        // Locals start as null or zero; for an element the input lacks, that placeholder is what
        // reaches the constructor, with its bit clear in seen.
        String address = null;
        String apiKey = null;
        String secret = null;
        PacketPolicy policy = null;
        int interval = 0;
        int minCount = 0;
        int maxCount = 0;
        int maxPackets = 0;
        int totalMaxPackets = 0;
        float deviceDrawChance = 0.0F;
        float sampleDrawChance = 0.0F;
        int iBeaconUpdateInterval = 0;
        int eddystoneUpdateInterval = 0;
        final CompositeDecoder input = decoder.beginStructure(serialDesc);
        final Lazy[] serializers = BleTelemetryOptions.serializers;
        // When the decoder reports sequential mode, every element is read once in index order
        // without asking for indices.
        if (input.decodeSequentially())
        {
            address = input.decodeStringElement(serialDesc, 0);
            final StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // The current local, null at this point, is passed as the previous value for the
            // nullable decode.
            apiKey = (String) input.decodeNullableSerializableElement(serialDesc, 1, stringSerializer, apiKey);
            secret = (String) input.decodeNullableSerializableElement(serialDesc, 2, stringSerializer, secret);
            policy = (PacketPolicy) input.decodeSerializableElement(serialDesc, 3, (DeserializationStrategy) serializers[3].getValue(), policy);
            interval = input.decodeIntElement(serialDesc, 4);
            minCount = input.decodeIntElement(serialDesc, 5);
            maxCount = input.decodeIntElement(serialDesc, 6);
            maxPackets = input.decodeIntElement(serialDesc, 7);
            totalMaxPackets = input.decodeIntElement(serialDesc, 8);
            deviceDrawChance = input.decodeFloatElement(serialDesc, 9);
            sampleDrawChance = input.decodeFloatElement(serialDesc, 10);
            iBeaconUpdateInterval = input.decodeIntElement(serialDesc, 11);
            eddystoneUpdateInterval = input.decodeIntElement(serialDesc, 12);
            // 8191 is 2^13 - 1, marking all 13 elements as present.
            seen = 8191;
        }
        else
        {
            // Otherwise elements arrive in input order, each case storing its value and setting
            // its bit; a repeated index overwrites the earlier value.
            while (reading)
            {
                final int index = input.decodeElementIndex(serialDesc);
                switch (index)
                {
                    // -1 is CompositeDecoder.DECODE_DONE, which ends the loop.
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        address = input.decodeStringElement(serialDesc, 0);
                        seen |= 1;
                        break;
                    case 1:
                        apiKey = (String) input.decodeNullableSerializableElement(serialDesc, 1, StringSerializer.INSTANCE, apiKey);
                        seen |= 2;
                        break;
                    case 2:
                        secret = (String) input.decodeNullableSerializableElement(serialDesc, 2, StringSerializer.INSTANCE, secret);
                        seen |= 4;
                        break;
                    case 3:
                        policy = (PacketPolicy) input.decodeSerializableElement(serialDesc, 3, (DeserializationStrategy) serializers[3].getValue(), policy);
                        seen |= 8;
                        break;
                    case 4:
                        interval = input.decodeIntElement(serialDesc, 4);
                        seen |= 16;
                        break;
                    case 5:
                        minCount = input.decodeIntElement(serialDesc, 5);
                        seen |= 32;
                        break;
                    case 6:
                        maxCount = input.decodeIntElement(serialDesc, 6);
                        seen |= 64;
                        break;
                    case 7:
                        maxPackets = input.decodeIntElement(serialDesc, 7);
                        seen |= 128;
                        break;
                    case 8:
                        totalMaxPackets = input.decodeIntElement(serialDesc, 8);
                        seen |= 256;
                        break;
                    case 9:
                        deviceDrawChance = input.decodeFloatElement(serialDesc, 9);
                        seen |= 512;
                        break;
                    case 10:
                        sampleDrawChance = input.decodeFloatElement(serialDesc, 10);
                        seen |= 1024;
                        break;
                    case 11:
                        iBeaconUpdateInterval = input.decodeIntElement(serialDesc, 11);
                        seen |= 2048;
                        break;
                    case 12:
                        eddystoneUpdateInterval = input.decodeIntElement(serialDesc, 12);
                        seen |= 4096;
                        break;
                    default:
                        // Any index outside -1 to 12 raises UnknownFieldException carrying that
                        // index.
                        throw new UnknownFieldException(index);
                }
            }
        }
        // endStructure runs after all elements are consumed and before the object is built.
        input.endStructure(serialDesc);
        // The mask comes first, then the 13 values in descriptor order; an address that never
        // arrived is passed as null with bit 0 clear.
        return new BleTelemetryOptions(seen, address, apiKey, secret, policy, interval, minCount, maxCount,
                maxPackets, totalMaxPackets, deviceDrawChance, sampleDrawChance, iBeaconUpdateInterval,
                eddystoneUpdateInterval);
    }
}
