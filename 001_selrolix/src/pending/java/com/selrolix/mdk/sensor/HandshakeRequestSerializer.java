/*
 * Converts a HandshakeRequest to and from any kotlinx.serialization format. The descriptor is
 * built once when the class loads, and it fixes five elements at indices 0 to 4, which serialize,
 * deserialize and childSerializers all follow. serialize writes all five in index order.
 * deserialize either reads them in that fixed order or loops over whatever keys the format
 * returns, and it records which ones it read in a bitmask that goes to the HandshakeRequest
 * constructor.
 */
package com.selrolix.mdk.sensor;

import kotlin.UInt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.UIntSerializer;

import org.jetbrains.annotations.NotNull;

public final class HandshakeRequestSerializer implements GeneratedSerializer {
   /**
    * Created during class loading, before the static block runs, so the descriptor built there can
    * refer to it.
    */
   public static final HandshakeRequestSerializer instance = new HandshakeRequestSerializer();
   @NotNull
   private static final SerialDescriptor descriptor;

   static {
      // The serial name is the text passed here, not this class's package name; the count 5 must
      // match the addElement calls that follow.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.HandshakeRequest", instance, 5);
      // The false argument marks the element as not optional, so the descriptor treats all five
      // elements as required.
      serialDescriptor.addElement("app", false);
      serialDescriptor.addElement("device", false);
      serialDescriptor.addElement("configVersion", false);
      serialDescriptor.addElement("settingsVersion", false);
      serialDescriptor.addElement("modelCalibrationVersion", false);
      descriptor = (SerialDescriptor)serialDescriptor;
   }

   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   /**
    * Order matches the descriptor indices: app, device, then the three version numbers as unsigned
    * ints.
    */
   public final KSerializer[] childSerializers() {
      return new KSerializer[]{(KSerializer)AppInfoSerializer.INSTANCE, (KSerializer)DeviceInfoSerializer.INSTANCE, (KSerializer)UIntSerializer.INSTANCE, (KSerializer)UIntSerializer.INSTANCE, (KSerializer)UIntSerializer.INSTANCE};
   }

   public final void serialize(Encoder encoder, Object value) {
      HandshakeRequest self = (HandshakeRequest)value;
      CompositeEncoder output = encoder.beginStructure(descriptor);
      output.encodeSerializableElement(descriptor, 0, AppInfoSerializer.INSTANCE, self.app);
      output.encodeSerializableElement(descriptor, 1, DeviceInfoSerializer.INSTANCE, self.device);
      SerialDescriptor elementDescriptor = descriptor;
      UIntSerializer uintSerializer = UIntSerializer.INSTANCE;
      // The unsigned version is stored as a raw int and wrapped with UInt.box_impl so the
      // object-based UIntSerializer can write it.
      output.encodeSerializableElement(elementDescriptor, 2, uintSerializer, UInt.box_impl(self.configVersion));
      output.encodeSerializableElement(descriptor, 3, uintSerializer, UInt.box_impl(self.settingsVersion));
      output.encodeSerializableElement(descriptor, 4, uintSerializer, UInt.box_impl(self.modelCalibrationVersion));
      // endStructure must close the structure opened by beginStructure, or the encoder is left
      // mid-object.
      output.endStructure(descriptor);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      SerialDescriptor serialDescriptor = descriptor;
      // Bit i is set when element i was read: app 1, device 2, configVersion 4, settingsVersion 8,
      // modelCalibrationVersion 16.
      int presentFields = 0;
      boolean decoding = true;
      AppInfo app = null;
      DeviceInfo device = null;
      UInt configVersion = null;
      UInt settingsVersion = null;
      UInt modelCalibrationVersion = null;
      CompositeDecoder input = decoder.beginStructure(serialDescriptor);
      // Sequential decoding means the format hands over every element in index order, so all five
      // are read without looking up keys.
      if (input.decodeSequentially()) {
         app = (AppInfo)input.decodeSerializableElement(descriptor, 0, AppInfoSerializer.INSTANCE, (Object)null);
         device = (DeviceInfo)input.decodeSerializableElement(descriptor, 1, DeviceInfoSerializer.INSTANCE, (Object)null);
         UIntSerializer uintSerializer = UIntSerializer.INSTANCE;
         configVersion = (UInt)input.decodeSerializableElement(descriptor, 2, uintSerializer, (Object)null);
         settingsVersion = (UInt)input.decodeSerializableElement(descriptor, 3, uintSerializer, (Object)null);
         modelCalibrationVersion = (UInt)input.decodeSerializableElement(descriptor, 4, uintSerializer, (Object)null);
         // 31 is binary 11111, meaning all five elements were read.
         presentFields = 31;
      } else {
         while(decoding) {
            // Returns the index of the next key in the input, or -1 once the structure has no more
            // keys.
            int index = input.decodeElementIndex(descriptor);
            switch(index) {
            case -1:
               decoding = false;
               break;
            case 0:
               // The value read so far is passed as the previous value, so a repeated key is
               // decoded with the earlier result at hand.
               app = (AppInfo)input.decodeSerializableElement(descriptor, 0, AppInfoSerializer.INSTANCE, app);
               presentFields |= 1;
               break;
            case 1:
               device = (DeviceInfo)input.decodeSerializableElement(descriptor, 1, DeviceInfoSerializer.INSTANCE, device);
               presentFields |= 2;
               break;
            case 2:
               configVersion = (UInt)input.decodeSerializableElement(descriptor, 2, UIntSerializer.INSTANCE, configVersion);
               presentFields |= 4;
               break;
            case 3:
               settingsVersion = (UInt)input.decodeSerializableElement(descriptor, 3, UIntSerializer.INSTANCE, settingsVersion);
               presentFields |= 8;
               break;
            case 4:
               modelCalibrationVersion = (UInt)input.decodeSerializableElement(descriptor, 4, UIntSerializer.INSTANCE, modelCalibrationVersion);
               presentFields |= 16;
               break;
            // An index outside 0 to 4 fails the whole decode with UnknownFieldException, with
            // nothing built.
            default:
               throw new UnknownFieldException(index);
            }
         }
      }

      input.endStructure(descriptor);
      // Example: input with only app and configVersion gives presentFields 1 | 4 = 5, and the
      // other three values stay null.
      return new HandshakeRequest(presentFields, app, device, configVersion, settingsVersion, modelCalibrationVersion);
   }
}
