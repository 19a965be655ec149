/*
 * Encodes and decodes AppInfo with kotlinx.serialization as a seven-element structure: name,
 * verCode, verName, verCore, osName, osVersion and a nullable tag. One shared instance owns a
 * static descriptor, and childSerializers lists the element serializers in the same index order.
 * serialize writes every element in index order. deserialize reads elements either sequentially or
 * by index, records which ones were present as a bitmask, and hands that mask with the values to
 * the AppInfo constructor.
 */
package com.selrolix.mdk.sensor;

import kotlin.UInt;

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
import kotlinx.serialization.internal.UIntSerializer;

import org.jetbrains.annotations.NotNull;

public final class AppInfoSerializer implements GeneratedSerializer {

    @NotNull
    private static final SerialDescriptor descriptor;
    /**
     * Sole instance, assigned in the static block before the descriptor that refers to it is
     * built.
     */
    public static final AppInfoSerializer INSTANCE;

    static {
        AppInfoSerializer appInfoSerializer = new AppInfoSerializer();
        INSTANCE = appInfoSerializer;
        // The serial name is fixed here, and the element count 7 must match the seven addElement
        // calls and the indexes used below.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.AppInfo", appInfoSerializer, 7);
        // false lists the element as required in the descriptor.
        pluginGeneratedSerialDescriptor.addElement("name", false);
        pluginGeneratedSerialDescriptor.addElement("verCode", false);
        pluginGeneratedSerialDescriptor.addElement("verName", false);
        pluginGeneratedSerialDescriptor.addElement("verCore", false);
        pluginGeneratedSerialDescriptor.addElement("osName", false);
        pluginGeneratedSerialDescriptor.addElement("osVersion", false);
        pluginGeneratedSerialDescriptor.addElement("tag", false);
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
        // Order follows element indexes 0 to 6; only tag at index 6 accepts null, while verCode
        // and osVersion use the unsigned int serializer.
        return new KSerializer[]{StringSerializer.INSTANCE, UIntSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE, UIntSerializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE)};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    @NotNull
    public final Object deserialize(@NotNull Decoder decoder) {
        // Bitmask of decoded elements, with bit i for element i.
        int seen;
        String name = null;
        UInt verCode = null;
        String verName = null;
        String verCore = null;
        String osName = null;
        UInt osVersion = null;
        String tag = null;
        // Keeps the indexed loop running until the decoder reports the end.
        boolean done = true;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        // When the format guarantees that all elements come in index order, they are read directly
        // without asking for indexes.
        if (compositeDecoder.decodeSequentially()) {
            name = compositeDecoder.decodeStringElement(serialDescriptor, 0);
            // The current value is passed as the previous value; here it is still null.
            verCode = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 1, UIntSerializer.INSTANCE, verCode);
            verName = compositeDecoder.decodeStringElement(serialDescriptor, 2);
            verCore = compositeDecoder.decodeStringElement(serialDescriptor, 3);
            osName = compositeDecoder.decodeStringElement(serialDescriptor, 4);
            osVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, UIntSerializer.INSTANCE, osVersion);
            tag = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, tag);
            // 127 is 0b1111111: all seven bits are set, since every element was read.
            seen = 127;
        } else {
            int mask = 0;
            while (done) {
                // Returns the next element index in input order, or -1 when the structure ends.
                int decodeElementIndex = compositeDecoder.decodeElementIndex(serialDescriptor);
                switch (decodeElementIndex) {
                    case -1:
                        done = false;
                        break;
                    case 0:
                        name = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                        // Each case sets bit 1 << index; for example, input with only name and
                        // osName gives 1 | 16 = 17.
                        mask |= 1;
                        break;
                    case 1:
                        verCode = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 1, UIntSerializer.INSTANCE, verCode);
                        mask |= 2;
                        break;
                    case 2:
                        verName = compositeDecoder.decodeStringElement(serialDescriptor, 2);
                        mask |= 4;
                        break;
                    case 3:
                        verCore = compositeDecoder.decodeStringElement(serialDescriptor, 3);
                        mask |= 8;
                        break;
                    case 4:
                        osName = compositeDecoder.decodeStringElement(serialDescriptor, 4);
                        mask |= 16;
                        break;
                    case 5:
                        osVersion = (UInt) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, UIntSerializer.INSTANCE, osVersion);
                        mask |= 32;
                        break;
                    case 6:
                        // A null tag is decoded as null and still sets bit 64.
                        tag = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, tag);
                        mask |= 64;
                        break;
                    default:
                        // Any index outside 0 to 6 stops decoding with an exception.
                        throw new UnknownFieldException(decodeElementIndex);
                }
            }
            seen = mask;
        }
        // Closes the structure only after all elements are read; an exception above skips this
        // call.
        compositeDecoder.endStructure(serialDescriptor);
        // Elements absent from the input stay null here; seen tells the constructor which ones
        // arrived.
        return new AppInfo(seen, name, verCode, verName, verCore, osName, osVersion, tag);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(@NotNull Encoder encoder, @NotNull Object value) {
        // A value of any other type fails this cast with ClassCastException.
        AppInfo appInfo = (AppInfo) value;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        compositeEncoder.encodeStringElement(serialDescriptor, 0, appInfo.name);
        // verCode is held unboxed, so it is wrapped in UInt for the generic element encoder.
        compositeEncoder.encodeSerializableElement(serialDescriptor, 1, UIntSerializer.INSTANCE, UInt.box_impl(appInfo.verCode));
        compositeEncoder.encodeStringElement(serialDescriptor, 2, appInfo.verName);
        compositeEncoder.encodeStringElement(serialDescriptor, 3, appInfo.verCore);
        compositeEncoder.encodeStringElement(serialDescriptor, 4, appInfo.osName);
        compositeEncoder.encodeSerializableElement(serialDescriptor, 5, UIntSerializer.INSTANCE, UInt.box_impl(appInfo.osVersion));
        // tag is written even when null, through the nullable encoder.
        compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, appInfo.tag);
        compositeEncoder.endStructure(serialDescriptor);
    }
}
