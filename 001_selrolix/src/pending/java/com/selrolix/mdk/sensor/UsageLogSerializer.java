/*
 * Maps UsageLog to and from a four-string structure for kotlinx.serialization. serialize writes
 * all four elements in index order. deserialize either reads them in fixed order or loops over the
 * indices the decoder reports, recording which ones arrived in a bit mask that goes to the
 * UsageLog constructor. Both methods share the static descriptor built once at class load.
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

/**
 * Encodes and decodes UsageLog as a structure of four strings. Element indices 0 to 3 must keep
 * the same order here, in the descriptor, in childSerializers and in both decode paths.
 */
public final class UsageLogSerializer implements GeneratedSerializer {
   @NotNull
   private static final SerialDescriptor descriptor;
   public static final UsageLogSerializer INSTANCE = new UsageLogSerializer();

   static {
      // Serial name plus an element count of 4; each addElement with false marks the element as
      // not optional, so every field is expected in the input.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.UsageLogger.UsageLog", INSTANCE, 4);
      serialDescriptor.addElement("deviceId", false);
      serialDescriptor.addElement("content", false);
      serialDescriptor.addElement("apiKey", false);
      serialDescriptor.addElement("signature", false);
      descriptor = serialDescriptor;
   }

   @NotNull
   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @NotNull
   public final KSerializer[] childSerializers() {
      // One StringSerializer per element, in descriptor order; the same instance fills all four
      // slots.
      KSerializer stringSerializer = StringSerializer.INSTANCE;
      return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer};
   }

   public final void serialize(Encoder encoder, Object value) {
      UsageLog usageLog = (UsageLog) value;
      SerialDescriptor serialDescriptor = descriptor;
      // The structure is opened and closed around the four writes; ending it lets the format
      // finish the object.
      CompositeEncoder output = encoder.beginStructure(serialDescriptor);
      output.encodeStringElement(serialDescriptor, 0, usageLog.deviceId);
      output.encodeStringElement(serialDescriptor, 1, usageLog.content);
      output.encodeStringElement(serialDescriptor, 2, usageLog.apiKey);
      output.encodeStringElement(serialDescriptor, 3, usageLog.signature);
      output.endStructure(serialDescriptor);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      SerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder input = decoder.beginStructure(serialDescriptor);
      String deviceId;
      String content;
      String apiKey;
      String signature;
      // one bit per element that was present in the input
      int seenMask;
      // Formats that promise elements in declaration order take this branch and skip index
      // lookups.
      if (input.decodeSequentially()) {
         deviceId = input.decodeStringElement(serialDescriptor, 0);
         content = input.decodeStringElement(serialDescriptor, 1);
         apiKey = input.decodeStringElement(serialDescriptor, 2);
         signature = input.decodeStringElement(serialDescriptor, 3);
         // 15 is binary 1111, one bit for each of the four elements, since the sequential path
         // reads every one.
         seenMask = 15;
      } else {
         deviceId = null;
         content = null;
         apiKey = null;
         signature = null;
         seenMask = 0;
         boolean reading = true;
         while (reading) {
            // The decoder reports -1 when the structure has no more elements; any other value is
            // an element index.
            int index = input.decodeElementIndex(serialDescriptor);
            switch (index) {
               case -1:
                  reading = false;
                  break;
               case 0:
                  deviceId = input.decodeStringElement(serialDescriptor, 0);
                  // A repeated key overwrites the earlier value and leaves its bit set; input with
                  // only deviceId and apiKey ends with mask 1|4 = 5.
                  seenMask |= 1;
                  break;
               case 1:
                  content = input.decodeStringElement(serialDescriptor, 1);
                  seenMask |= 2;
                  break;
               case 2:
                  apiKey = input.decodeStringElement(serialDescriptor, 2);
                  seenMask |= 4;
                  break;
               case 3:
                  signature = input.decodeStringElement(serialDescriptor, 3);
                  seenMask |= 8;
                  break;
               default:
                  // Indices above 3 are not in the descriptor, so decoding fails rather than
                  // dropping data.
                  throw new UnknownFieldException(index);
            }
         }
      }
      input.endStructure(serialDescriptor);
      // Fields never read stay null here; the mask is passed first so the constructor receives
      // which of the four were present.
      return new UsageLog(seenMask, deviceId, content, apiKey, signature);
   }
}
