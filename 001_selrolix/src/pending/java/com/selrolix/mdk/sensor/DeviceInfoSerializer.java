/*
 * Converts DeviceInfo to and from kotlinx.serialization formats as a structure with three required
 * strings (code, model, manufacturer) and one optional, nullable string (specs). Encoding always
 * writes the three required strings. It writes specs only when specs is non-null or the format
 * asks for defaults. Decoding works in either sequential or indexed mode and records each element
 * it reads in a bit mask. The mask and the four values go to the DeviceInfo constructor. INSTANCE
 * and the descriptor are shared, static and built once.
 */
package com.selrolix.mdk.sensor;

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

public final class DeviceInfoSerializer implements GeneratedSerializer {
    @NotNull
    private static final SerialDescriptor descriptor;
    public static final DeviceInfoSerializer INSTANCE;
    
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }
    
    public final KSerializer[] childSerializers() {
        final StringSerializer stringSerializer = StringSerializer.INSTANCE;
        // The fourth child is the nullable form of the string serializer, matching specs, which
        // may be null.
        return new KSerializer[] { stringSerializer, stringSerializer, stringSerializer, BuiltinSerializersKt.getNullable(stringSerializer) };
    }
    
    public final void serialize(final Encoder encoder, final Object o) {
        final DeviceInfo deviceInfo = (DeviceInfo)o;
        final SerialDescriptor descriptor = DeviceInfoSerializer.descriptor;
        final CompositeEncoder beginStructure = encoder.beginStructure(descriptor);
        // The three required strings are written without a default check, in index order 0 to 2.
        beginStructure.encodeStringElement(descriptor, 0, deviceInfo.code);
        beginStructure.encodeStringElement(descriptor, 1, deviceInfo.model);
        beginStructure.encodeStringElement(descriptor, 2, deviceInfo.manufacturer);
        // A null specs counts as the default, so it is omitted unless the format asks for
        // defaults.
        if (beginStructure.shouldEncodeElementDefault(descriptor, 3) || deviceInfo.specs != null) {
            beginStructure.encodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, deviceInfo.specs);
        }
        beginStructure.endStructure(descriptor);
    }
    
    @Override
    public final Object deserialize(final Decoder decoder) {
        final SerialDescriptor descriptor = DeviceInfoSerializer.descriptor;
        final CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
        // Each bit of seenMask records that the element with that index was read
        int seenMask;
        String code;
        String model;
        String manufacturer;
        String specs;
        // In sequential mode all four elements arrive in order, so the mask is set to 15 (bits 0
        // to 3).
        if (beginStructure.decodeSequentially()) {
            code = beginStructure.decodeStringElement(descriptor, 0);
            model = beginStructure.decodeStringElement(descriptor, 1);
            manufacturer = beginStructure.decodeStringElement(descriptor, 2);
            // No earlier value exists in this path, so null is passed as the previous value.
            specs = (String)beginStructure.decodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, null);
            seenMask = 15;
        }
        else {
            boolean reading = true;
            // Elements missing from the input stay null here, and their mask bits stay clear.
            specs = null;
            manufacturer = null;
            model = null;
            code = null;
            seenMask = 0;
            while (reading) {
                final int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
                switch (decodeElementIndex) {
                    default: {
                        // An index outside 0 to 3 fails immediately instead of being ignored.
                        throw new UnknownFieldException(decodeElementIndex);
                    }
                    // -1 is CompositeDecoder.DECODE_DONE, meaning the structure has no more
                    // elements.
                    case -1: {
                        reading = false;
                        continue;
                    }
                    case 0: {
                        code = beginStructure.decodeStringElement(descriptor, 0);
                        // Worked example: input with only code and model sets bits 0x1 and 0x2,
                        // giving mask 3, while manufacturer and specs stay null.
                        seenMask |= 0x1;
                        continue;
                    }
                    case 1: {
                        model = beginStructure.decodeStringElement(descriptor, 1);
                        seenMask |= 0x2;
                        continue;
                    }
                    case 2: {
                        manufacturer = beginStructure.decodeStringElement(descriptor, 2);
                        seenMask |= 0x4;
                        continue;
                    }
                    case 3: {
                        // The current specs is passed as the previous value; it is null unless
                        // this element appeared earlier in the same input.
                        specs = (String)beginStructure.decodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, specs);
                        seenMask |= 0x8;
                        continue;
                    }
                }
            }
        }
        beginStructure.endStructure(descriptor);
        // The mask is handed over with the values, so DeviceInfo receives both what was read and
        // which fields were present.
        return new DeviceInfo(seenMask, code, model, manufacturer, specs);
    }
    
    static {
        INSTANCE = new DeviceInfoSerializer();
        // Registered under this serial name with four elements; the flags below mark the first
        // three as required and specs as optional.
        final PluginGeneratedSerialDescriptor deviceInfoDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.DeviceInfo", INSTANCE, 4);
        deviceInfoDescriptor.addElement("code", false);
        deviceInfoDescriptor.addElement("model", false);
        deviceInfoDescriptor.addElement("manufacturer", false);
        deviceInfoDescriptor.addElement("specs", true);
        descriptor = deviceInfoDescriptor;
    }
}
