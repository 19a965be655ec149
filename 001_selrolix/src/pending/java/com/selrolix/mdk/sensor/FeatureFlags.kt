package com.selrolix.mdk.sensor;

import kotlinx.serialization.Serializable;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class FeatureFlags {
   public final boolean enableFirst;
   public final boolean enableSecond;
   public final boolean enableThird;
   public final boolean enableFourth;
   @NotNull
   public static final FeatureFlagsCompanion Companion = new FeatureFlagsCompanion();

   // used by the serializer; a field whose bit is not set in seen keeps its default
   public FeatureFlags(int seen, boolean arg1, boolean arg2, boolean arg3, boolean arg4) {
      if ((seen & 1) == 0) {
         this.enableFirst = false;
      } else {
         this.enableFirst = arg1;
      }

      if ((seen & 2) == 0) {
         this.enableSecond = false;
      } else {
         this.enableSecond = arg2;
      }

      if ((seen & 4) == 0) {
         this.enableThird = false;
      } else {
         this.enableThird = arg3;
      }

      if ((seen & 8) == 0) {
         this.enableFourth = false;
      } else {
         this.enableFourth = arg4;
      }

   }

   /**
    * Gives all flags false, the same result as the serializer constructor with seen = 0.
    */
   public FeatureFlags() {
      this.enableFirst = false;
      this.enableSecond = false;
      this.enableThird = false;
      this.enableFourth = false;
   }
}
