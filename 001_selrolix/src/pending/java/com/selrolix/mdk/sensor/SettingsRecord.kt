package com.selrolix.mdk.sensor;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.IntSerializer;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class SettingsRecord {
   @NotNull
   public static final SettingsRecordCompanion Companion = new SettingsRecordCompanion();
   /**
    * One lazy serializer slot per property in element order; only values, index 9, needs one, so
    * the other slots are null.
    */
   public static final Lazy[] typeSerializers$delegate;
   public final int mode;
   public final int rate;
   public final int count;
   public final int limit;
   public final int timeout;
   public final int retries;
   public final String label;
   public final boolean enabled;
   public final long stamp;
   public final List values;

   static {
      Lazy valuesSerializer = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
            () -> (KSerializer)(new ArrayListSerializer((KSerializer)IntSerializer.INSTANCE)));
      typeSerializers$delegate = new Lazy[]{null, null, null, null, null, null, null, null, null, valuesSerializer};
   }

   // Used by the generated serializer; fields missing from the seen bitmask take their defaults.
   public SettingsRecord(int seen, int mode, int rate, int count, int limit, int timeout, int retries, String label, boolean enabled, long stamp, List values) {
      // Bit n of seen marks element n as decoded, from 1 for mode up to 512 for values; a clear
      // bit gives the field its default instead of the passed argument.
      if ((seen & 1) == 0) {
         this.mode = 0;
      } else {
         this.mode = mode;
      }

      if ((seen & 2) == 0) {
         this.rate = 0;
      } else {
         this.rate = rate;
      }

      if ((seen & 4) == 0) {
         this.count = 0;
      } else {
         this.count = count;
      }

      if ((seen & 8) == 0) {
         this.limit = 0;
      } else {
         this.limit = limit;
      }

      if ((seen & 16) == 0) {
         this.timeout = 0;
      } else {
         this.timeout = timeout;
      }

      if ((seen & 32) == 0) {
         this.retries = 0;
      } else {
         this.retries = retries;
      }

      if ((seen & 64) == 0) {
         this.label = null;
      } else {
         this.label = label;
      }

      // enabled defaults to true, not false, when bit 128 is clear; every other missing field
      // defaults to 0 or null.
      if ((seen & 128) == 0) {
         this.enabled = true;
      } else {
         this.enabled = enabled;
      }

      if ((seen & 256) == 0) {
         this.stamp = 0L;
      } else {
         this.stamp = stamp;
      }

      // The early return only skips the final assignment; values stays null when bit 512 is clear.
      if ((seen & 512) == 0) {
         this.values = null;
         return;
      }
      this.values = values;
   }
}
