/*
 * Converts UploadConfig values to and from kotlinx.serialization formats as a four-element
 * structure: three nullable strings (address, apiKey, secret) and a PacketPolicy. All four
 * elements are optional, so serialize leaves out any string that is null and a policy equal to
 * ALWAYS, unless the format demands defaults, and deserialize accepts any subset. The policy
 * serializer comes from slot 3 of UploadConfig.lazySerializers in childSerializers, serialize and
 * deserialize alike. The mask of elements read is passed to the UploadConfig constructor.
 */
package com.selrolix.mdk.sensor;

import com.selrolix.mdk.PacketPolicy;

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
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class UsageLoggerOptionsSerializer implements GeneratedSerializer {
   public static final UsageLoggerOptionsSerializer INSTANCE;
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      INSTANCE = new UsageLoggerOptionsSerializer();
      // The count of 4 matches the addElement calls, and every element is flagged optional (true).
      PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.UsageLogger.Options", INSTANCE, 4);
      desc.addElement("address", true);
      desc.addElement("apiKey", true);
      desc.addElement("secret", true);
      desc.addElement("policy", true);
      descriptor = desc;
   }

   @NotNull
   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @NotNull
   public final KSerializer[] childSerializers() {
      // Only slot 3 of lazySerializers is used; the PacketPolicy serializer is resolved on the
      // first getValue call and reused after that.
      Lazy[] lazySerializers = UploadConfig.lazySerializers;
      // Each of the three strings gets a nullable string serializer, which matches their null
      // checks in serialize.
      KSerializer nullable = BuiltinSerializersKt.getNullable((KSerializer)StringSerializer.INSTANCE);
      KSerializer nullableApiKey = BuiltinSerializersKt.getNullable((KSerializer)StringSerializer.INSTANCE);
      KSerializer nullableSecret = BuiltinSerializersKt.getNullable((KSerializer)StringSerializer.INSTANCE);
      KSerializer policySerializer = (KSerializer)lazySerializers[3].getValue();
      return new KSerializer[]{nullable, nullableApiKey, nullableSecret, policySerializer};
   }

   public final void serialize(@NotNull Encoder encoder, @NotNull Object value) {
      UploadConfig config = (UploadConfig)value;
      SerialDescriptor desc = descriptor;
      CompositeEncoder output = encoder.beginStructure(desc);
      Lazy[] lazySerializers = UploadConfig.lazySerializers;
      // A string is written only when it is non-null or the format requests defaults. For example,
      // a config with only address set emits one element here.
      if (output.shouldEncodeElementDefault(desc, 0) || config.address != null) {
         output.encodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, config.address);
      }

      if (output.shouldEncodeElementDefault(desc, 1) || config.apiKey != null) {
         output.encodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, config.apiKey);
      }

      if (output.shouldEncodeElementDefault(desc, 2) || config.secret != null) {
         output.encodeNullableSerializableElement(desc, 2, StringSerializer.INSTANCE, config.secret);
      }

      // policy is compared with PacketPolicy.ALWAYS by reference and omitted when it is that
      // instance, unless defaults are requested. Unlike the strings, it is written with a
      // non-nullable serializer.
      if (output.shouldEncodeElementDefault(desc, 3) || config.policy != PacketPolicy.ALWAYS) {
         output.encodeSerializableElement(desc, 3, (SerializationStrategy)lazySerializers[3].getValue(), config.policy);
      }

      output.endStructure(desc);
   }

   @Override
   @NotNull
   public final Object deserialize(@NotNull Decoder decoder) {
      SerialDescriptor desc = descriptor;
      boolean reading = true;
      // Each set bit marks an element that was read.
      int seen = 0;
      String address = null;
      String apiKey = null;
      String secret = null;
      // policy starts as null; if input lacks element 3 it stays null and bit value 8 stays clear
      // in seen.
      PacketPolicy policy = null;
      CompositeDecoder input = decoder.beginStructure(desc);
      Lazy[] lazySerializers = UploadConfig.lazySerializers;
      if (input.decodeSequentially()) {
         StringSerializer stringSerializer = StringSerializer.INSTANCE;
         address = (String)input.decodeNullableSerializableElement(desc, 0, stringSerializer, address);
         apiKey = (String)input.decodeNullableSerializableElement(desc, 1, stringSerializer, apiKey);
         secret = (String)input.decodeNullableSerializableElement(desc, 2, stringSerializer, secret);
         policy = (PacketPolicy)input.decodeSerializableElement(desc, 3, (DeserializationStrategy)lazySerializers[3].getValue(), policy);
         // 15 is bits 0–3 set, marking all four elements as read.
         seen = 15;
      } else {
         while (reading) {
            // For example, input with only apiKey and policy gives seen = 2 | 8 = 10, leaving
            // address and secret null.
            int index = input.decodeElementIndex(desc);
            switch(index) {
            case -1:
               reading = false;
               break;
            case 0:
               // Because decoding is nullable, an explicit null in input still sets the bit, so
               // seen records presence rather than a non-null value.
               address = (String)input.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, address);
               seen |= 1;
               break;
            case 1:
               apiKey = (String)input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, apiKey);
               seen |= 2;
               break;
            case 2:
               secret = (String)input.decodeNullableSerializableElement(desc, 2, StringSerializer.INSTANCE, secret);
               seen |= 4;
               break;
            case 3:
               policy = (PacketPolicy)input.decodeSerializableElement(desc, 3, (DeserializationStrategy)lazySerializers[3].getValue(), policy);
               seen |= 8;
               break;
            default:
               // Indices outside 0–3 are not defined by this descriptor.
               throw new UnknownFieldException(index);
            }
         }
      }

      input.endStructure(desc);
      // Missing elements arrive as null with their bits clear, so seen is the only record of which
      // elements were present.
      return new UploadConfig(seen, address, apiKey, secret, policy);
   }
}
