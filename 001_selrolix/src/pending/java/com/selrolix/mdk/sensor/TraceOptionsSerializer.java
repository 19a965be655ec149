/*
 * Converts a TraceOptions to and from any kotlinx.serialization format using a descriptor built
 * once at class load. serialize checks each field against a fixed default and skips matching
 * fields unless the format asks for defaults. deserialize reads the elements in fixed order or by
 * key, keeps the values in locals, and records which of them it read in a bitmask. The values and
 * the bitmask then go to the TraceOptions constructor in element order.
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
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads a TraceOptions under the serial name Trace.Options. All five elements are
 * optional, so missing keys are accepted.
 */
public final class TraceOptionsSerializer implements GeneratedSerializer {
   /**
    * Created before the static block runs, so the descriptor can be built with it.
    */
   public static final TraceOptionsSerializer instance = new TraceOptionsSerializer();
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      // Serial names differ from field names: local is localMask, remote is remoteMask, interval is
      // intervalSeconds, ignoreOfflineMode is ignoreOfflineMode, and ts is timestamps. The order of these calls
      // fixes indices 0 to 4.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.Trace.Options", instance, 5);
      serialDescriptor.addElement("local", true);
      serialDescriptor.addElement("remote", true);
      serialDescriptor.addElement("interval", true);
      serialDescriptor.addElement("ignoreOfflineMode", true);
      serialDescriptor.addElement("ts", true);
      descriptor = (SerialDescriptor)serialDescriptor;
   }

   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public final KSerializer[] childSerializers() {
      // Order matches indices 0 to 4: three ints, then two booleans.
      return new KSerializer[]{(KSerializer)IntSerializer.INSTANCE, (KSerializer)IntSerializer.INSTANCE, (KSerializer)IntSerializer.INSTANCE, (KSerializer)BooleanSerializer.INSTANCE, (KSerializer)BooleanSerializer.INSTANCE};
   }

   public final void serialize(Encoder encoder, Object value) {
      TraceOptions self = (TraceOptions)value;
      CompositeEncoder output = encoder.beginStructure(descriptor);
      // Elements equal to their defaults are written only if the format asks for defaults
      if (output.shouldEncodeElementDefault(descriptor, 0) || self.localMask != 0) {
         output.encodeIntElement(descriptor, 0, self.localMask);
      }

      if (output.shouldEncodeElementDefault(descriptor, 1) || self.remoteMask != 0) {
         output.encodeIntElement(descriptor, 1, self.remoteMask);
      }

      // The interval default is 10, so 10 is skipped and 30 is written.
      if (output.shouldEncodeElementDefault(descriptor, 2) || self.intervalSeconds != 10) {
         output.encodeIntElement(descriptor, 2, self.intervalSeconds);
      }

      // ignoreOfflineMode defaults to true, so only false is written.
      if (output.shouldEncodeElementDefault(descriptor, 3) || !self.ignoreOfflineMode) {
         output.encodeBooleanElement(descriptor, 3, self.ignoreOfflineMode);
      }

      // timestamps defaults to false, so only true is written.
      if (output.shouldEncodeElementDefault(descriptor, 4) || self.timestamps) {
         output.encodeBooleanElement(descriptor, 4, self.timestamps);
      }

      output.endStructure(descriptor);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      SerialDescriptor serialDescriptor = descriptor;
      // Bit i is set when element i was read, so 1, 2, 4, 8 and 16 stand for local, remote,
      // interval, ignoreOfflineMode and ts.
      int presentFields = 0;
      boolean decoding = true;
      // These locals take the elements by index: minSamples is local, offset is remote, enabled is
      // ignoreOfflineMode, verbose is ts.
      int minSamples = 0;
      int offset = 0;
      int intervalSeconds = 0;
      boolean enabled = false;
      boolean verbose = false;
      CompositeDecoder input = decoder.beginStructure(serialDescriptor);
      if (input.decodeSequentially()) {
         minSamples = input.decodeIntElement(descriptor, 0);
         offset = input.decodeIntElement(descriptor, 1);
         intervalSeconds = input.decodeIntElement(descriptor, 2);
         enabled = input.decodeBooleanElement(descriptor, 3);
         verbose = input.decodeBooleanElement(descriptor, 4);
         // 31 is binary 11111, marking all five as read.
         presentFields = 31;
      } else {
         while(decoding) {
            // Returns -1 when no keys are left, which ends the loop.
            int index = input.decodeElementIndex(descriptor);
            switch(index) {
            case -1:
               decoding = false;
               break;
            case 0:
               minSamples = input.decodeIntElement(descriptor, 0);
               presentFields |= 1;
               break;
            case 1:
               offset = input.decodeIntElement(descriptor, 1);
               presentFields |= 2;
               break;
            case 2:
               // Example: input holding only interval 30 ends with presentFields 4,
               // intervalSeconds 30, and the other locals left at 0 or false.
               intervalSeconds = input.decodeIntElement(descriptor, 2);
               presentFields |= 4;
               break;
            case 3:
               enabled = input.decodeBooleanElement(descriptor, 3);
               presentFields |= 8;
               break;
            case 4:
               verbose = input.decodeBooleanElement(descriptor, 4);
               presentFields |= 16;
               break;
            default:
               // A key index outside 0 to 4 aborts decoding with UnknownFieldException.
               throw new UnknownFieldException(index);
            }
         }
      }

      input.endStructure(descriptor);
      // The arguments follow element order, with the bitmask first.
      return new TraceOptions(presentFields, minSamples, offset, intervalSeconds, enabled, verbose);
   }
}
