/*
 * Maps a ThrottlingOptions record onto a ten-element structure: six int counters, a nullable
 * string reset code, a boolean, a long, and a nullable list. The list's serializer is index 9 of
 * the lazily built ThrottlingOptions.serializers array. The element order fixed in the descriptor
 * is the index used by childSerializers, deserialize and serialize, so all four must agree when an
 * element is added or moved. deserialize fills locals and a ten-bit mask, then passes both to the
 * ThrottlingOptions mask constructor. serialize skips each element whose value matches the one its
 * test checks, unless the encoder asks for defaults.
 */
package com.selrolix.mdk.sensor;

import java.util.List;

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
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Serializer for ThrottlingOptions with ten elements, all marked optional. Absent elements are
 * tolerated on input, and values equal to the tested ones are left out on output.
 */
public final class ThrottlingOptionsSerializer implements GeneratedSerializer {

    @NotNull
    private static final SerialDescriptor descriptor;

    @NotNull
    public static final ThrottlingOptionsSerializer INSTANCE = new ThrottlingOptionsSerializer();

    static {
        // The owner argument is non-null because INSTANCE was assigned by the earlier static
        // initialiser; the serial name is the name formats see, not the Java class name.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.Throttling.Options", INSTANCE, 10);
        serialDescriptor.addElement("handshake", true);
        serialDescriptor.addElement("query", true);
        serialDescriptor.addElement("map", true);
        serialDescriptor.addElement("tile", true);
        serialDescriptor.addElement("image", true);
        serialDescriptor.addElement("aux", true);
        serialDescriptor.addElement("resetCode", true);
        serialDescriptor.addElement("resetThrow", true);
        serialDescriptor.addElement("lastUpdate", true);
        serialDescriptor.addElement("deniedAuxTypes", true);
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
        Lazy[] serializers = ThrottlingOptions.serializers;
        // Element 6 may be null, so the plain string serializer is wrapped as nullable.
        KSerializer nullableResetCode = BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE);
        // Index 9 of ThrottlingOptions.serializers supplies element 9's serializer, wrapped here so
        // that null is accepted.
        KSerializer nullableDeniedAuxTypes = BuiltinSerializersKt.getNullable((KSerializer) serializers[9].getValue());
        // Elements 0 to 5 share one int serializer instance; the returned array must follow
        // descriptor indices 0 to 9 exactly.
        IntSerializer intSerializer = IntSerializer.INSTANCE;
        return new KSerializer[]{intSerializer, intSerializer, intSerializer, intSerializer, intSerializer, intSerializer, nullableResetCode, BooleanSerializer.INSTANCE, LongSerializer.INSTANCE, nullableDeniedAuxTypes};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    @NotNull
    public ThrottlingOptions deserialize(@NotNull Decoder decoder) {
        // These placeholder values remain for any element that is not read. mask tells
        // ThrottlingOptions which values were actually decoded.
        int handshake = 0;
        int query = 0;
        int map = 0;
        int tile = 0;
        int image = 0;
        int aux = 0;
        String resetCode = null;
        boolean resetThrow = false;
        long lastUpdate = 0L;
        List deniedAuxTypes = null;
        // bit n is set once element n has been read
        int mask = 0;
        SerialDescriptor desc = getDescriptor();
        CompositeDecoder composite = decoder.beginStructure(desc);
        Lazy[] serializers = ThrottlingOptions.serializers;
        // In sequential mode every element is read in order, so mask becomes 1023 (binary 11 1111
        // 1111), with bits 0 to 9 all set.
        if (composite.decodeSequentially()) {
            handshake = composite.decodeIntElement(desc, 0);
            query = composite.decodeIntElement(desc, 1);
            map = composite.decodeIntElement(desc, 2);
            tile = composite.decodeIntElement(desc, 3);
            image = composite.decodeIntElement(desc, 4);
            aux = composite.decodeIntElement(desc, 5);
            // null is the previous value, since nothing has been read for this element yet in the
            // sequential pass.
            resetCode = (String) composite.decodeNullableSerializableElement(desc, 6, StringSerializer.INSTANCE, null);
            resetThrow = composite.decodeBooleanElement(desc, 7);
            lastUpdate = composite.decodeLongElement(desc, 8);
            deniedAuxTypes = (List) composite.decodeNullableSerializableElement(desc, 9, (DeserializationStrategy) serializers[9].getValue(), null);
            mask = 1023;
        } else {
            boolean reading = true;
            while (reading) {
                int index = composite.decodeElementIndex(desc);
                // Each case sets bit n for element n; for example, element 4 ("image") sets 16 = 1
                // << 4. An input holding only "query" and "lastUpdate" ends with mask 2 | 256 =
                // 258.
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        handshake = composite.decodeIntElement(desc, 0);
                        mask |= 1;
                        break;
                    case 1:
                        query = composite.decodeIntElement(desc, 1);
                        mask |= 2;
                        break;
                    case 2:
                        map = composite.decodeIntElement(desc, 2);
                        mask |= 4;
                        break;
                    case 3:
                        tile = composite.decodeIntElement(desc, 3);
                        mask |= 8;
                        break;
                    case 4:
                        image = composite.decodeIntElement(desc, 4);
                        mask |= 16;
                        break;
                    case 5:
                        aux = composite.decodeIntElement(desc, 5);
                        mask |= 32;
                        break;
                    case 6:
                        // The current resetCode is passed as the previous value, so a repeated key
                        // is decoded with the earlier result available; the same applies to
                        // deniedAuxTypes below.
                        resetCode = (String) composite.decodeNullableSerializableElement(desc, 6, StringSerializer.INSTANCE, resetCode);
                        mask |= 64;
                        break;
                    case 7:
                        resetThrow = composite.decodeBooleanElement(desc, 7);
                        mask |= 128;
                        break;
                    case 8:
                        lastUpdate = composite.decodeLongElement(desc, 8);
                        mask |= 256;
                        break;
                    case 9:
                        deniedAuxTypes = (List) composite.decodeNullableSerializableElement(desc, 9, (DeserializationStrategy) serializers[9].getValue(), deniedAuxTypes);
                        mask |= 512;
                        break;
                    default:
                        // Any index other than -1 and 0 to 9 is not in the descriptor.
                        throw new UnknownFieldException(index);
                }
            }
        }
        composite.endStructure(desc);
        // Argument order must follow the constructor's parameter order, with the mask first and
        // the elements in index order after it.
        return new ThrottlingOptions(mask, handshake, query, map, tile, image, aux, resetCode, resetThrow, lastUpdate, deniedAuxTypes);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(@NotNull Encoder encoder, @NotNull Object value) {
        ThrottlingOptions settingsRecord = (ThrottlingOptions) value;
        SerialDescriptor desc = getDescriptor();
        CompositeEncoder composite = encoder.beginStructure(desc);
        Lazy[] serializers = ThrottlingOptions.serializers;
        // Each element is written when the encoder requests defaults or the value differs from its
        // tested value: 0 for the ints and the long, null for the reset code and the list. With
        // defaults off and handshake 0, element 0 is left out of the output entirely.
        if (composite.shouldEncodeElementDefault(desc, 0) || settingsRecord.handshake != 0) {
            composite.encodeIntElement(desc, 0, settingsRecord.handshake);
        }
        if (composite.shouldEncodeElementDefault(desc, 1) || settingsRecord.query != 0) {
            composite.encodeIntElement(desc, 1, settingsRecord.query);
        }
        if (composite.shouldEncodeElementDefault(desc, 2) || settingsRecord.map != 0) {
            composite.encodeIntElement(desc, 2, settingsRecord.map);
        }
        if (composite.shouldEncodeElementDefault(desc, 3) || settingsRecord.tile != 0) {
            composite.encodeIntElement(desc, 3, settingsRecord.tile);
        }
        if (composite.shouldEncodeElementDefault(desc, 4) || settingsRecord.image != 0) {
            composite.encodeIntElement(desc, 4, settingsRecord.image);
        }
        if (composite.shouldEncodeElementDefault(desc, 5) || settingsRecord.aux != 0) {
            composite.encodeIntElement(desc, 5, settingsRecord.aux);
        }
        if (composite.shouldEncodeElementDefault(desc, 6) || settingsRecord.resetCode != null) {
            composite.encodeNullableSerializableElement(desc, 6, StringSerializer.INSTANCE, settingsRecord.resetCode);
        }
        // Unlike the other elements, the boolean is written when it is false and skipped when it
        // is true, so true is the value treated as omissible here.
        if (composite.shouldEncodeElementDefault(desc, 7) || !settingsRecord.resetThrow) {
            composite.encodeBooleanElement(desc, 7, settingsRecord.resetThrow);
        }
        if (composite.shouldEncodeElementDefault(desc, 8) || settingsRecord.lastUpdate != 0L) {
            composite.encodeLongElement(desc, 8, settingsRecord.lastUpdate);
        }
        if (composite.shouldEncodeElementDefault(desc, 9) || settingsRecord.deniedAuxTypes != null) {
            // The serializer from index 9 is used here without a nullable wrapper, through the
            // nullable encode call, which accepts a null value itself.
            composite.encodeNullableSerializableElement(desc, 9, (SerializationStrategy) serializers[9].getValue(), settingsRecord.deniedAuxTypes);
        }
        composite.endStructure(desc);
    }
}
