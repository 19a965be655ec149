/*
 * Serializes OdataResponse as a structure with one required element, value. The type of value is
 * delegated to a serializer supplied at construction, so each instance handles one element type.
 * Encoding always writes value, even when it is null. Decoding reads that single element in
 * sequential or indexed mode and records in bit 0 of a mask whether it was present. The mask and
 * the value then go to the OdataResponse constructor.
 */
package com.selrolix.mdk.sensor;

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

import org.jetbrains.annotations.NotNull;

public final class SerializableWrapperSerializer implements GeneratedSerializer {
    @NotNull
    private final SerialDescriptor descriptor;
    public final KSerializer valueSerializer;
    
    public SerializableWrapperSerializer(final KSerializer valueSerializer) {
        // Each instance builds its own descriptor, tied to this serializer, so descriptors are not
        // shared between element types.
        final PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.OdataResponse", (GeneratedSerializer)this, 1);
        // The false argument makes value required, which is why serialize writes it without a
        // default check.
        descriptor.addElement("value", false);
        this.descriptor = descriptor;
        this.valueSerializer = valueSerializer;
    }
    
    @Override
    public final SerialDescriptor getDescriptor() {
        return this.descriptor;
    }
    
    public final KSerializer[] childSerializers() {
        // The child serializer is the nullable form, so a null value can be encoded and decoded.
        return new KSerializer[] { BuiltinSerializersKt.getNullable(this.valueSerializer) };
    }
    
    @Override
    public final KSerializer[] typeParametersSerializers() {
        // The type parameter serializer is the one passed in, without the nullable wrapper.
        return new KSerializer[] { this.valueSerializer };
    }
    
    public final void serialize(final Encoder encoder, final Object o) {
        final OdataResponse odataResponse = (OdataResponse)o;
        final SerialDescriptor descriptor = this.descriptor;
        final CompositeEncoder beginStructure = encoder.beginStructure(descriptor);
        // The value is written unconditionally, and a null value is written as null rather than
        // omitted.
        beginStructure.encodeNullableSerializableElement(descriptor, 0, (SerializationStrategy)this.valueSerializer, odataResponse.value);
        beginStructure.endStructure(descriptor);
    }
    
    @Override
    public final Object deserialize(final Decoder decoder) {
        final SerialDescriptor descriptor = this.descriptor;
        final CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
        // Bit 0 of seenMask records that the value element was read
        int seenMask;
        Object value;
        if (beginStructure.decodeSequentially()) {
            value = beginStructure.decodeNullableSerializableElement(descriptor, 0, (DeserializationStrategy)this.valueSerializer, null);
            // Sequential mode always delivers the single element, so bit 0 is set directly.
            seenMask = 1;
        }
        else {
            boolean reading = true;
            seenMask = 0;
            Object decodedValue = null;
            while (reading) {
                final int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
                if (decodeElementIndex != -1) {
                    if (decodeElementIndex != 0) {
                        // Only index 0 exists; any other index fails with UnknownFieldException.
                        throw new UnknownFieldException(decodeElementIndex);
                    }
                    // The value decoded so far is passed as the previous value; it is null on the
                    // first occurrence.
                    decodedValue = beginStructure.decodeNullableSerializableElement(descriptor, 0, (DeserializationStrategy)this.valueSerializer, decodedValue);
                    seenMask |= 0x1;
                }
                else {
                    // -1 is CompositeDecoder.DECODE_DONE, which ends the loop.
                    reading = false;
                }
            }
            value = decodedValue;
        }
        beginStructure.endStructure(descriptor);
        // If value never appeared, the mask is 0 and value is null; both are passed to
        // OdataResponse as they are.
        return new OdataResponse(seenMask, value);
    }
}
