/*
 * Holds one sensor's type, name, vendor and version; SensorInfoSerializer writes these fields and
 * rebuilds them through the bitmask constructor.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class SensorInfo {
   @NotNull
   public static final SensorInfoCompanion Companion = new SensorInfoCompanion();
   public final String type;
   public final String name;
   public final String vendor;
   public final int version;

   public SensorInfo(String type, String name, String vendor, int version) {
      this.type = type;
      this.name = name;
      this.vendor = vendor;
      this.version = version;
   }

   // Used by the generated serializer; all four fields are required.
   public SensorInfo(int seen, String type, String name, String vendor, int version) {
      // Bits 1, 2, 4 and 8 stand for type, name, vendor and version; unless all four are set (15),
      // the missing-field exception is thrown before any field is assigned.
      if (15 != (seen & 15)) {
         PluginExceptionsKt.throwMissingFieldException(seen, 15, SensorInfoSerializer.INSTANCE.getDescriptor());
      }
      this.type = type;
      this.name = name;
      this.vendor = vendor;
      this.version = version;
   }
}
