/*
 * Counts wall-clock milliseconds from the first size() call, offset by a start value; indexFor
 * ignores its timestamp and returns the same count.
 */
package com.selrolix.mdk.sensor;

import kotlin.time.Clock;

public final class ClockCounter extends TimeSource {
   public final int startTicks;
   public long startMillis;

   public ClockCounter(int startTicks) {
      this.startTicks = startTicks;
      this.startMillis = -1L;
   }

   @Override
   public final int indexFor(long nanos) {
      return this.size();
   }

   @Override
   public final int size() {
      long currentMillis = Clock.System.INSTANCE.now().toEpochMilliseconds();
      long start = this.startMillis;
      // A negative startMillis marks the first call, which stores the current time and returns
      // startTicks; with startTicks 100, a call 250 ms later returns 350.
      if (start < 0L) {
         this.startMillis = currentMillis;
         return this.startTicks;
      } else {
         // Wall-clock milliseconds since the first call, added to the start value as an unsigned int.
         int elapsed = (int)(currentMillis - start);
         return this.startTicks + elapsed;
      }
   }
}
