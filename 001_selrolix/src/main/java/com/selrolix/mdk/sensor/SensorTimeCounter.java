package com.selrolix.mdk.sensor;

/**
 * Turns timestamps into a counter that starts at startTicks and never moves backwards.
 */
public final class SensorTimeCounter extends TimeSource {
   public final int startTicks;
   public long firstMillis;
   public long lastMillis;
   public int lastTicks;

   public SensorTimeCounter(int startTicks) {
      this.startTicks = startTicks;
      // -1 marks that no timestamp has been seen yet; the first call then returns startTicks.
      this.firstMillis = -1L;
      this.lastMillis = -1L;
   }

   @Override
   public final int indexFor(long nanos) {
      // Example: first call 0 ns, later 5,000,000 ns, startTicks 10: the quotient grows by 5, so
      // the result is 15.
      long millis = nanos / 1000000L;
      long first = this.firstMillis;
      if (first < 0L) {
         this.firstMillis = millis;
         this.lastMillis = millis;
         this.lastTicks = this.startTicks;
         return this.startTicks;
      }
      // Samples that are not newer than the last one reuse the last value.
      if (this.lastMillis >= millis) {
         return this.lastTicks;
      }
      // Elapsed time added to the start value, wrapping as an unsigned int.
      int elapsed = (int)(millis - first);
      int ticks = this.startTicks + elapsed;
      this.lastTicks = ticks;
      this.lastMillis = millis;
      return ticks;
   }

   @Override
   public final int size() {
      return this.lastTicks;
   }
}
