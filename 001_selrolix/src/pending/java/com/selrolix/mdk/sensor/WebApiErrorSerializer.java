/*
 * Converts WebApiError to and from kotlinx.serialization formats as two required elements, code
 * and message. The serializer for code comes from index 0 of WebApiError's Lazy array
 * typeSerializers$delegate, and serialize, deserialize and childSerializers all read that same
 * slot. deserialize decodes sequentially or by element index, setting bit 1 for code and 2 for
 * message. It passes that mask with the values to WebApiError's constructor.
 */
package com.selrolix.mdk.sensor;

import kotlin.Lazy;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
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

public final class WebApiErrorSerializer implements GeneratedSerializer {
   public static final WebApiErrorSerializer INSTANCE = new WebApiErrorSerializer();
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      // Both elements are non-optional, with indices 0 for code and 1 for message; 2 is the
      // element count.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.WebApiError", INSTANCE, 2);
      serialDescriptor.addElement("code", false);
      serialDescriptor.addElement("message", false);
      descriptor = serialDescriptor;
   }

   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public final KSerializer[] childSerializers() {
      Lazy[] typeSerializers = WebApiError.typeSerializers$delegate;
      // Only the code slot goes through the Lazy; message uses the plain StringSerializer,
      // matching element order 0 and 1.
      return new KSerializer[]{(KSerializer)typeSerializers[0].getValue(), (KSerializer)StringSerializer.INSTANCE};
   }

   public final void serialize(Encoder encoder, Object value) {
      WebApiError error = (WebApiError)value;
      SerialDescriptor serialDesc = descriptor;
      CompositeEncoder output = encoder.beginStructure(serialDesc);
      // code is written with encodeSerializableElement and the shared lazy serializer, since
      // CompositeEncoder has no direct call for an ErrorCode.
      output.encodeSerializableElement(serialDesc, 0, (SerializationStrategy)WebApiError.typeSerializers$delegate[0].getValue(), error.code);
      output.encodeStringElement(serialDesc, 1, error.message);
      output.endStructure(serialDesc);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      int seen = 0;
      ErrorCode code = null;
      String message = null;
      SerialDescriptor serialDesc = descriptor;
      CompositeDecoder input = decoder.beginStructure(serialDesc);
      // The array is read once before either branch, and both decoding paths take the ErrorCode
      // serializer from its slot 0.
      Lazy[] typeSerializers = WebApiError.typeSerializers$delegate;
      if (input.decodeSequentially()) {
         code = (ErrorCode)input.decodeSerializableElement(serialDesc, 0, (DeserializationStrategy)typeSerializers[0].getValue(), code);
         message = input.decodeStringElement(serialDesc, 1);
         // Sequential decoding reads both elements, so seen is 3, with bits 1 and 2 set.
         seen = 3;
      } else {
         int reading = 1;

         while(reading != 0) {
            int index = input.decodeElementIndex(serialDesc);
            // -1 ends the loop, and any index other than 0 or 1 throws UnknownFieldException.
            if (index != -1) {
               switch (index) {
                  case 0:
                     code = (ErrorCode)input.decodeSerializableElement(serialDesc, 0, (DeserializationStrategy)typeSerializers[0].getValue(), code);
                     seen |= 1;
                     break;
                  case 1:
                     message = input.decodeStringElement(serialDesc, 1);
                     seen |= 2;
                     break;
                  default:
                     throw new UnknownFieldException(index);
               }
            } else {
               reading = 0;
            }
         }
      }

      input.endStructure(serialDesc);
      // No missing-field check happens here; the mask goes to the WebApiError constructor, so
      // input with only message arrives there with seen 2.
      return new WebApiError(seen, code, message);
   }
}
