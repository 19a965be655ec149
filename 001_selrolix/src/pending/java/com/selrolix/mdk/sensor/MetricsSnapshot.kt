package com.selrolix.mdk.sensor;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Start and end times plus four string-to-long maps. Fields missing from decoded input fall back
 * to zero or an empty map.
 */
@Serializable
public final class MetricsSnapshot {
   public long startTime;
   public long endTime;
   public final Map counters;
   public final Map durations;
   public final Map gauges;
   public final Map markers;
   @NotNull
   public static final MetricsSnapshotCompanion Companion = new MetricsSnapshotCompanion();
   // Serializers for the four map fields, created lazily; the two long fields need none
   public static final Lazy[] childSerializers = new Lazy[]{null, null,
      LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> (KSerializer)(new LinkedHashMapSerializer((KSerializer)StringSerializer.INSTANCE, (KSerializer)LongSerializer.INSTANCE))),
      LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> (KSerializer)(new LinkedHashMapSerializer((KSerializer)StringSerializer.INSTANCE, (KSerializer)LongSerializer.INSTANCE))),
      LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> (KSerializer)(new LinkedHashMapSerializer((KSerializer)StringSerializer.INSTANCE, (KSerializer)LongSerializer.INSTANCE))),
      LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> (KSerializer)(new LinkedHashMapSerializer((KSerializer)StringSerializer.INSTANCE, (KSerializer)LongSerializer.INSTANCE)))};

   /**
    * Each map is a fresh LinkedHashMap, so instances never share one and insertion order is kept.
    */
   public MetricsSnapshot() {
      Map counters = (Map)(new LinkedHashMap());
      Map durations = (Map)(new LinkedHashMap());
      Map gauges = (Map)(new LinkedHashMap());
      Map markers = (Map)(new LinkedHashMap());
      this.startTime = 0L;
      this.endTime = 0L;
      this.counters = counters;
      this.durations = durations;
      this.gauges = gauges;
      this.markers = markers;
   }

   /**
    * Bits 1, 2, 4, 8, 16 and 32 mark startTime, endTime, counters, durations, gauges and markers.
    * When a bit is clear, the passed value is ignored and the no-argument default is used. For
    * example, mask 5 keeps startTime and counters and defaults the other four.
    */
   public MetricsSnapshot(int presentFields, long startTime, long endTime, Map counters, Map durations, Map gauges, Map markers) {
      if ((presentFields & 1) == 0) {
         this.startTime = 0L;
      } else {
         this.startTime = startTime;
      }

      if ((presentFields & 2) == 0) {
         this.endTime = 0L;
      } else {
         this.endTime = endTime;
      }

      if ((presentFields & 4) == 0) {
         this.counters = (Map)(new LinkedHashMap());
      } else {
         this.counters = counters;
      }

      if ((presentFields & 8) == 0) {
         this.durations = (Map)(new LinkedHashMap());
      } else {
         this.durations = durations;
      }

      if ((presentFields & 16) == 0) {
         this.gauges = (Map)(new LinkedHashMap());
      } else {
         this.gauges = gauges;
      }

      if ((presentFields & 32) == 0) {
         this.markers = (Map)(new LinkedHashMap());
      } else {
         this.markers = markers;
      }

   }
}
