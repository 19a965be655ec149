/*
 * Converts AuthenticationResult objects to and from kotlinx.serialization formats as a structure
 * of two required strings, token then key. serialize writes them in descriptor order. deserialize
 * either reads both in sequence or loops over the indices the format reports, records each in a
 * two-bit mask, and passes the mask with the values to the AuthenticationResult constructor.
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

public final class AuthenticationResultSerializer implements GeneratedSerializer {
   public static final AuthenticationResultSerializer INSTANCE;
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      INSTANCE = new AuthenticationResultSerializer();
      // The count of 2 must match the addElement calls, and the false flags mark both elements as
      // required.
      PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.AuthenticationResult", INSTANCE, 2);
      desc.addElement("token", false);
      desc.addElement("key", false);
      descriptor = desc;
   }

   @NotNull
   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @NotNull
   public final KSerializer[] childSerializers() {
      return new KSerializer[]{(KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE};
   }

   public final void serialize(@NotNull Encoder encoder, @NotNull Object value) {
      AuthenticationResult result = (AuthenticationResult)value;
      SerialDescriptor desc = descriptor;
      CompositeEncoder output = encoder.beginStructure(desc);
      output.encodeStringElement(desc, 0, result.token);
      output.encodeStringElement(desc, 1, result.key);
      output.endStructure(desc);
   }

   @Override
   @NotNull
   public final Object deserialize(@NotNull Decoder decoder) {
      SerialDescriptor desc = descriptor;
      boolean reading = true;
      // Each set bit marks an element that was read.
      int seen = 0;
      String token = null;
      String key = null;
      CompositeDecoder input = decoder.beginStructure(desc);
      if (input.decodeSequentially()) {
         token = input.decodeStringElement(desc, 0);
         key = input.decodeStringElement(desc, 1);
         // 3 is bits 0 and 1 set, meaning token and key were both read.
         seen = 3;
      } else {
         while (reading) {
            int index = input.decodeElementIndex(desc);
            // The decoder returns -1 once no elements remain. For example, input holding only key
            // ends with seen = 2 and token still null.
            if (index != -1) {
               switch(index) {
               case 0:
                  token = input.decodeStringElement(desc, 0);
                  seen |= 1;
                  break;
               case 1:
                  key = input.decodeStringElement(desc, 1);
                  seen |= 2;
                  break;
               default:
                  // Indices above 1 are not part of this descriptor.
                  throw new UnknownFieldException(index);
               }
            } else {
               reading = false;
            }
         }
      }

      input.endStructure(desc);
      return new AuthenticationResult(seen, token, key);
   }
}
