/*
 * Describes one named flag bit with a change callback and a reset callback, and precomputes its
 * two masks.
 */
package com.selrolix.mdk.sensor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BitFlag {
   public final int bit;
   public final String name;
   public final Function1<Boolean, Boolean> onChange;
   public final Function0<Unit> onReset;
   public final int mask;
   public final int upperMask;

   public BitFlag(int bit, String name, Function1<Boolean, Boolean> onChange, Function0<Unit> onReset) {
      this.bit = bit;
      this.name = name;
      this.onChange = onChange;
      this.onReset = onReset;
      // Example: bit 3 gives mask 8 and upperMask 0x80000; Java uses only the low five bits of a
      // shift count, so bit 16 wraps upperMask to 1.
      this.mask = 1 << bit;
      // Same bit, shifted into the upper 16 bits
      this.upperMask = 1 << bit + 16;
   }
}
