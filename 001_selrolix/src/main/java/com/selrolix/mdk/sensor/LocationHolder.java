/*
 * Wraps one Location reference in a final field that is set once at construction.
 */
package com.selrolix.mdk.sensor;

import com.selrolix.mdk.Location;

public final class LocationHolder {
   public final Location location;

   public LocationHolder(Location location) {
      this.location = location;
   }
}
