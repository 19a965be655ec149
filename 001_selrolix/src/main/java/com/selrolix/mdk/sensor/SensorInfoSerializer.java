/*
 * Converts SensorInfo to and from kotlinx.serialization formats as three strings and an int under
 * one serial name. serialize writes elements 0 to 3 in order, and deserialize reads them
 * sequentially or by index, tracking each in a bitmask that the SensorInfo constructor checks. The
 * static descriptor is shared by both directions.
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
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class SensorInfoSerializer implements GeneratedSerializer {
   public static final SensorInfoSerializer INSTANCE = new SensorInfoSerializer();
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      // The serial name differs from this class's own name; 4 is the element count, and the
      // addElement order fixes the indices 0 type, 1 name, 2 vendor, 3 version.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.sensors.AndroidSensorReader.SensorInfo", INSTANCE, 4);
      // false marks each element as not optional.
      serialDescriptor.addElement("type", false);
      serialDescriptor.addElement("name", false);
      serialDescriptor.addElement("vendor", false);
      serialDescriptor.addElement("version", false);
      descriptor = serialDescriptor;
   }

   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public final KSerializer[] childSerializers() {
      // Entry order must follow the element indices: StringSerializer for type, name and vendor,
      // then IntSerializer for version.
      return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE, IntSerializer.INSTANCE};
   }

   public final void serialize(Encoder encoder, Object value) {
      SensorInfo info = (SensorInfo)value;
      SerialDescriptor serialDesc = descriptor;
      CompositeEncoder output = encoder.beginStructure(serialDesc);
      output.encodeStringElement(serialDesc, 0, info.type);
      output.encodeStringElement(serialDesc, 1, info.name);
      output.encodeStringElement(serialDesc, 2, info.vendor);
      output.encodeIntElement(serialDesc, 3, info.version);
      output.endStructure(serialDesc);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      int seen = 0;
      int version = 0;
      String type = null;
      String name = null;
      String vendor = null;
      SerialDescriptor serialDesc = descriptor;
      CompositeDecoder input = decoder.beginStructure(serialDesc);
      // In sequential mode the format supplies all elements in index order, so each field is read
      // directly and seen is set to 15.
      if (input.decodeSequentially()) {
         type = input.decodeStringElement(serialDesc, 0);
         name = input.decodeStringElement(serialDesc, 1);
         vendor = input.decodeStringElement(serialDesc, 2);
         version = input.decodeIntElement(serialDesc, 3);
         seen = 15;
      } else {
         int reading = 1;

         // Indices can arrive in any order; -1 ends the loop, an index outside 0 to 3 throws
         // UnknownFieldException, and a repeated index overwrites the earlier value.
         while(reading != 0) {
            int index = input.decodeElementIndex(serialDesc);
            switch (index) {
               case -1:
                  reading = 0;
                  break;
               case 0:
                  type = input.decodeStringElement(serialDesc, 0);
                  seen |= 1;
                  break;
               case 1:
                  name = input.decodeStringElement(serialDesc, 1);
                  seen |= 2;
                  break;
               case 2:
                  vendor = input.decodeStringElement(serialDesc, 2);
                  seen |= 4;
                  break;
               case 3:
                  version = input.decodeIntElement(serialDesc, 3);
                  seen |= 8;
                  break;
               default:
                  throw new UnknownFieldException(index);
            }
         }
      }

      // The structure is closed before construction, so missing fields are reported by the
      // SensorInfo constructor; input with only type and name gives seen 3 and fails there.
      input.endStructure(serialDesc);
      return new SensorInfo(seen, type, name, vendor, version);
   }
}
