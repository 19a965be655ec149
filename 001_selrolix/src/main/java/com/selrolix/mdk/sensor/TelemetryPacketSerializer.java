/*
 * Reads and writes a TelemetryPacket as a structure of four required string elements: deviceId,
 * content, apiKey and signature. Indices 0 to 3 follow that order in the descriptor,
 * childSerializers, deserialize and serialize, so they must change together. deserialize collects
 * the values either in one sequential pass or by index, setting one mask bit per element. It
 * leaves the check that all four arrived to the TelemetryPacket mask constructor. serialize writes
 * all four fields every time.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class TelemetryPacketSerializer implements GeneratedSerializer {

    @NotNull
    private static final SerialDescriptor descriptor;

    @NotNull
    public static final TelemetryPacketSerializer INSTANCE = new TelemetryPacketSerializer();

    static {
        // Runs after INSTANCE is assigned, because static initialisers execute in source order, so
        // the descriptor gets the live serializer as its owner. The serial name is what formats
        // record, not the Java class name.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.BleTelemetry.TelemetryPacket", INSTANCE, 4);
        serialDescriptor.addElement("deviceId", false);
        serialDescriptor.addElement("content", false);
        serialDescriptor.addElement("apiKey", false);
        serialDescriptor.addElement("signature", false);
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
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        // One plain string serializer per element, in descriptor order; none of them is wrapped as
        // nullable.
        return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    @NotNull
    public TelemetryPacket deserialize(@NotNull Decoder decoder) {
        String deviceId;
        String content;
        String apiKey;
        String signature;
        int mask;
        SerialDescriptor desc = getDescriptor();
        CompositeDecoder composite = decoder.beginStructure(desc);
        // Sequential decoding means the format promises every element in order, so all four are
        // read directly and mask is set to 15, with bits 0 to 3 set.
        if (composite.decodeSequentially()) {
            deviceId = composite.decodeStringElement(desc, 0);
            content = composite.decodeStringElement(desc, 1);
            apiKey = composite.decodeStringElement(desc, 2);
            signature = composite.decodeStringElement(desc, 3);
            mask = 15;
        } else {
            boolean reading = true;
            // bit n is set once element n has been read
            int readMask = 0;
            String readSignature = null;
            String readApiKey = null;
            String readContent = null;
            String readDeviceId = null;
            while (reading) {
                // Elements may arrive in any order; a repeated index overwrites the earlier value
                // and sets the same bit again.
                int index = composite.decodeElementIndex(desc);
                if (index == -1) {
                    reading = false;
                } else if (index == 0) {
                    readDeviceId = composite.decodeStringElement(desc, 0);
                    readMask |= 1;
                } else if (index == 1) {
                    readContent = composite.decodeStringElement(desc, 1);
                    readMask |= 2;
                } else if (index == 2) {
                    readApiKey = composite.decodeStringElement(desc, 2);
                    readMask |= 4;
                } else if (index != 3) {
                    throw new UnknownFieldException(index);
                } else {
                    readSignature = composite.decodeStringElement(desc, 3);
                    readMask |= 8;
                }
            }
            content = readContent;
            mask = readMask;
            apiKey = readApiKey;
            signature = readSignature;
            deviceId = readDeviceId;
        }
        composite.endStructure(desc);
        // Input lacking apiKey gives mask 11 (1 | 2 | 8) and a null apiKey; the constructor
        // rejects it because 11 is not 15.
        return new TelemetryPacket(mask, deviceId, content, apiKey, signature);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(@NotNull Encoder encoder, @NotNull Object value) {
        TelemetryPacket telemetryPacket = (TelemetryPacket) value;
        SerialDescriptor desc = getDescriptor();
        CompositeEncoder composite = encoder.beginStructure(desc);
        composite.encodeStringElement(desc, 0, telemetryPacket.deviceId);
        composite.encodeStringElement(desc, 1, telemetryPacket.content);
        composite.encodeStringElement(desc, 2, telemetryPacket.apiKey);
        composite.encodeStringElement(desc, 3, telemetryPacket.signature);
        composite.endStructure(desc);
    }
}
