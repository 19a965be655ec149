/*
 * Maps TelemetryRecord to and from kotlinx.serialization formats as four elements: a required uuid
 * string, then an optional long time and optional nullable battery int and temperature float.
 * serialize always writes uuid and skips each optional element still at its default unless the
 * format asks for defaults. deserialize reads sequentially or by element index, starting each
 * field from its default, and after closing the structure it throws MissingFieldException if no
 * uuid arrived. It then builds the record with TelemetryRecord's four-argument constructor.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class TelemetryRecordSerializer implements GeneratedSerializer {
   public static final TelemetryRecordSerializer INSTANCE = new TelemetryRecordSerializer();
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      // Passing true to addElement marks time, batt and temp as optional, so formats may omit
      // them; these element names, not the getter names, are the keys formats use.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.BleTelemetry.TelemetryRecord", INSTANCE, 4);
      serialDescriptor.addElement("uuid", false);
      serialDescriptor.addElement("time", true);
      serialDescriptor.addElement("batt", true);
      serialDescriptor.addElement("temp", true);
      descriptor = serialDescriptor;
   }

   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public final KSerializer[] childSerializers() {
      // getNullable wraps the Int and Float serializers so batt and temp can carry null; the array
      // order matches element indices 0 to 3.
      KSerializer batterySerializer = BuiltinSerializersKt.getNullable((KSerializer)IntSerializer.INSTANCE);
      KSerializer temperatureSerializer = BuiltinSerializersKt.getNullable((KSerializer)FloatSerializer.INSTANCE);
      return new KSerializer[]{(KSerializer)StringSerializer.INSTANCE, (KSerializer)LongSerializer.INSTANCE, batterySerializer, temperatureSerializer};
   }

   public final void serialize(Encoder encoder, Object value) {
      TelemetryRecord record = (TelemetryRecord)value;
      SerialDescriptor serialDesc = descriptor;
      CompositeEncoder output = encoder.beginStructure(serialDesc);
      output.encodeStringElement(serialDesc, 0, record.getUuid());
      // Optional elements are written only when they differ from their defaults, unless the format asks for defaults.
      if (output.shouldEncodeElementDefault(serialDesc, 1) || record.getTime() != 0L) {
         output.encodeLongElement(serialDesc, 1, record.getTime());
      }

      if (output.shouldEncodeElementDefault(serialDesc, 2) || record.getBatt() != null) {
         // The nullable call is needed because batt may still be null when the format forces
         // defaults to be written.
         output.encodeNullableSerializableElement(serialDesc, 2, IntSerializer.INSTANCE, record.getBatt());
      }

      if (output.shouldEncodeElementDefault(serialDesc, 3) || record.getTemp() != null) {
         output.encodeNullableSerializableElement(serialDesc, 3, FloatSerializer.INSTANCE, record.getTemp());
      }

      output.endStructure(serialDesc);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      // seen collects one bit per decoded element: 1 uuid, 2 time, 4 battery, 8 temperature;
      // uuid is required, and absent optional fields keep the defaults they start with.
      int seen = 0;
      String uuid = null;
      long time = 0L;
      Integer battery = null;
      Float temperature = null;
      SerialDescriptor serialDesc = descriptor;
      CompositeDecoder input = decoder.beginStructure(serialDesc);
      // In sequential mode every element is read in order, so seen becomes 15 and the uuid check
      // below passes.
      if (input.decodeSequentially()) {
         uuid = input.decodeStringElement(serialDesc, 0);
         time = input.decodeLongElement(serialDesc, 1);
         battery = (Integer)input.decodeNullableSerializableElement(serialDesc, 2, IntSerializer.INSTANCE, battery);
         temperature = (Float)input.decodeNullableSerializableElement(serialDesc, 3, FloatSerializer.INSTANCE, temperature);
         seen = 15;
      } else {
         int reading = 1;

         // The loop ends on -1 and unknown indices throw; a repeated index overwrites the earlier
         // value, so two time elements leave the second.
         while(reading != 0) {
            int index = input.decodeElementIndex(serialDesc);
            switch (index) {
               case -1:
                  reading = 0;
                  break;
               case 0:
                  uuid = input.decodeStringElement(serialDesc, 0);
                  seen |= 1;
                  break;
               case 1:
                  time = input.decodeLongElement(serialDesc, 1);
                  seen |= 2;
                  break;
               case 2:
                  battery = (Integer)input.decodeNullableSerializableElement(serialDesc, 2, IntSerializer.INSTANCE, battery);
                  seen |= 4;
                  break;
               case 3:
                  temperature = (Float)input.decodeNullableSerializableElement(serialDesc, 3, FloatSerializer.INSTANCE, temperature);
                  seen |= 8;
                  break;
               default:
                  throw new UnknownFieldException(index);
            }
         }
      }

      input.endStructure(serialDesc);
      // Only bit 1 is tested: a payload holding just time gives seen 2 and throws
      // MissingFieldException for uuid even though time was read.
      if ((seen & 1) == 0) {
         throw new MissingFieldException("uuid", serialDesc.getSerialName());
      }
      // With only uuid present, seen is 1 and the record gets time 0 and null battery and
      // temperature.
      return new TelemetryRecord(uuid, time, battery, temperature);
   }
}
