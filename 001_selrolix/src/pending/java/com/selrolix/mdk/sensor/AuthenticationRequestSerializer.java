/*
 * Converts AuthenticationRequest objects to and from any kotlinx.serialization format as a
 * nine-element structure: seven strings, one boolean and a nullable user entry. The static block
 * builds the single descriptor that childSerializers, serialize and deserialize all address by
 * position 0–8, so the element order there must match every encode and decode call.
 * Deserialization collects a bitmask of the elements actually read and passes it, together with
 * the raw values, to the AuthenticationRequest constructor.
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
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class AuthenticationRequestSerializer implements GeneratedSerializer {
   public static final AuthenticationRequestSerializer INSTANCE;
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      INSTANCE = new AuthenticationRequestSerializer();
      // The serial name is what formats see, and the count of 9 must equal the number of
      // addElement calls below.
      PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.AuthenticationRequest", INSTANCE, 9);
      desc.addElement("os", false);
      desc.addElement("lib", false);
      desc.addElement("ver", false);
      desc.addElement("app", false);
      desc.addElement("device", false);
      desc.addElement("devKey", false);
      desc.addElement("authKey", false);
      desc.addElement("requestActivation", false);
      // Only user is flagged optional, so input may leave it out; the other eight elements are
      // marked required.
      desc.addElement("user", true);
      descriptor = desc;
   }

   @NotNull
   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @NotNull
   public final KSerializer[] childSerializers() {
      // Element 8 uses the UserInfo serializer wrapped to accept null; the array order mirrors
      // descriptor indices 0–8.
      KSerializer nullable = BuiltinSerializersKt.getNullable(UserInfoSerializer.INSTANCE);
      return new KSerializer[]{(KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE, (KSerializer)StringSerializer.INSTANCE, (KSerializer)BooleanSerializer.INSTANCE, nullable};
   }

   public final void serialize(@NotNull Encoder encoder, @NotNull Object value) {
      AuthenticationRequest request = (AuthenticationRequest)value;
      SerialDescriptor desc = descriptor;
      CompositeEncoder output = encoder.beginStructure(desc);
      output.encodeStringElement(desc, 0, request.os);
      output.encodeStringElement(desc, 1, request.lib);
      output.encodeStringElement(desc, 2, request.ver);
      output.encodeStringElement(desc, 3, request.app);
      output.encodeStringElement(desc, 4, request.device);
      output.encodeStringElement(desc, 5, request.devKey);
      output.encodeStringElement(desc, 6, request.authKey);
      output.encodeBooleanElement(desc, 7, request.requestActivation);
      // A null user is skipped unless the format asks for default values to be written, so typical
      // output simply has no user element.
      if (output.shouldEncodeElementDefault(desc, 8) || request.user != null) {
         output.encodeNullableSerializableElement(desc, 8, UserInfoSerializer.INSTANCE, request.user);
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
      String os = null;
      String lib = null;
      String ver = null;
      String app = null;
      String device = null;
      String devKey = null;
      String authKey = null;
      boolean requestActivation = false;
      UserInfo user = null;
      CompositeDecoder input = decoder.beginStructure(desc);
      // A format that decodes sequentially delivers every element in descriptor order, so each
      // index is read exactly once and the index loop is not needed.
      if (input.decodeSequentially()) {
         os = input.decodeStringElement(desc, 0);
         lib = input.decodeStringElement(desc, 1);
         ver = input.decodeStringElement(desc, 2);
         app = input.decodeStringElement(desc, 3);
         device = input.decodeStringElement(desc, 4);
         devKey = input.decodeStringElement(desc, 5);
         authKey = input.decodeStringElement(desc, 6);
         requestActivation = input.decodeBooleanElement(desc, 7);
         // The previous value passed in is the initial null.
         user = (UserInfo)input.decodeNullableSerializableElement(desc, 8, UserInfoSerializer.INSTANCE, user);
         // 511 is 2^9 − 1, with bits 0–8 all set, marking all nine elements as read.
         seen = 511;
      } else {
         while (reading) {
            int index = input.decodeElementIndex(desc);
            switch(index) {
            // CompositeDecoder returns -1 once the structure has no more elements.
            case -1:
               reading = false;
               break;
            case 0:
               os = input.decodeStringElement(desc, 0);
               // Element n sets bit 1<<n: os 1, lib 2, up to user 256. For example, input with
               // only os and user ends with seen = 1 | 256 = 257.
               seen |= 1;
               break;
            case 1:
               lib = input.decodeStringElement(desc, 1);
               seen |= 2;
               break;
            case 2:
               ver = input.decodeStringElement(desc, 2);
               seen |= 4;
               break;
            case 3:
               app = input.decodeStringElement(desc, 3);
               seen |= 8;
               break;
            case 4:
               device = input.decodeStringElement(desc, 4);
               seen |= 16;
               break;
            case 5:
               devKey = input.decodeStringElement(desc, 5);
               seen |= 32;
               break;
            case 6:
               authKey = input.decodeStringElement(desc, 6);
               seen |= 64;
               break;
            case 7:
               requestActivation = input.decodeBooleanElement(desc, 7);
               seen |= 128;
               break;
            case 8:
               user = (UserInfo)input.decodeNullableSerializableElement(desc, 8, UserInfoSerializer.INSTANCE, user);
               seen |= 256;
               break;
            default:
               // An index above 8 is not defined by this descriptor.
               throw new UnknownFieldException(index);
            }
         }
      }

      input.endStructure(desc);
      // Unread elements reach the constructor as null (strings and user) or false
      // (requestActivation), with their bits clear in seen.
      return new AuthenticationRequest(seen, os, lib, ver, app, device, devKey, authKey, requestActivation, user);
   }
}
