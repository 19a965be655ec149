/*
 * Maps event timestamps to sample indices and reports a count.
 */
package com.selrolix.mdk.sensor;

public abstract class TimeSource {
   public abstract int indexFor(long timestamp);

   public abstract int size();
}
