/*
 * Wraps a list of SensorInfo for kotlinx.serialization, keeping the list's serializer as a lazily
 * built value at index 0 of typeSerializers; the int-mask constructor rejects input without the
 * sensors field.
 */
package com.selrolix.mdk.sensor;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class SensorInfoList {
   @NotNull
   public static final SensorInfoListCompanion Companion = new SensorInfoListCompanion();
   public static final Lazy[] typeSerializers;
   public final List sensors;

   static {
      // In PUBLICATION mode, concurrent first accesses may each run the initializer, but only the
      // first result is kept; ArrayListSerializer uses SensorInfoSerializer for each element.
      Lazy sensorsSerializer = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> (KSerializer) new ArrayListSerializer(SensorInfoSerializer.INSTANCE));
      typeSerializers = new Lazy[]{sensorsSerializer};
   }

   public SensorInfoList(ArrayList sensors) {
      this.sensors = sensors;
   }

   // Used by the generated serializer; seen is the bitmask of decoded fields.
   public SensorInfoList(int seen, List sensors) {
      // Bit 1 marks sensors as decoded; without it the constructor throws before assigning the
      // list.
      if (1 != (seen & 1)) {
         PluginExceptionsKt.throwMissingFieldException(seen, 1, SensorInfoListSerializer.INSTANCE.getDescriptor());
      }
      this.sensors = sensors;
   }
}
