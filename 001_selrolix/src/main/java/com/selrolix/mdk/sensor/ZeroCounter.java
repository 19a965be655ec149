/*
 * Counter whose indexFor and size always return zero, whatever the timestamp.
 */
package com.selrolix.mdk.sensor;

public final class ZeroCounter extends TimeSource {
   @Override
   public final int indexFor(long nanos) {
      return 0;
   }

   @Override
   public final int size() {
      return 0;
   }
}
