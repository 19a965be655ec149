/*
 * Receives Android sensor events and sends each reading to the listeners of a SensorHub. The event
 * timestamp is first turned into a sample index by the hub's TimeSource. Accelerometer,
 * magnetometer and gyroscope readings go through hub.dispatchInertialData, while pressure,
 * humidity and temperature readings go straight to each listener.
 */
package com.selrolix.mdk.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class SensorDispatcher implements SensorEventListener {
   public final SensorHub hub;

   public SensorDispatcher(SensorHub hub) {
      this.hub = hub;
   }

   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   public void onSensorChanged(SensorEvent event) {
      // A null event is ignored, so nothing is dispatched and no sample index is taken.
      if (event != null) {
         int sample = this.hub.timeSource.indexFor(event.timestamp);
         // Uses the Android sensor type constants: 1 accelerometer, 2 and 14 magnetic field
         // (calibrated and uncalibrated), 4 gyroscope, 6 pressure, 12 relative humidity, 13
         // ambient temperature; every other type falls into a branch that dispatches nothing.
         switch(event.sensor.getType()) {
         case 1:
            // Accelerometer values are converted from m/s² to g
            this.hub.dispatchInertialData(sample, 0, event.values[0] / 9.81F, event.values[1] / 9.81F, event.values[2] / 9.81F);
            break;
         case 2:
         case 14:
            // Calibrated and uncalibrated magnetometer readings share inertial type 1, and only
            // the first three values are passed on.
            this.hub.dispatchInertialData(sample, 1, event.values[0], event.values[1], event.values[2]);
            break;
         case 3:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         default:
            break;
         case 4:
            this.hub.dispatchInertialData(sample, 2, event.values[0], event.values[1], event.values[2]);
            break;
         case 5:
         case 15:
         case 16:
         case 17:
            break;
         case 6:
            // Single-value sensors report in values[0]; this one goes out as environmental type 4.
            for (SensorListener listener : this.hub.listeners) {
               listener.onEnvironmentalSensorData(sample, 4, event.values[0]);
            }
            break;
         case 12:
            for (SensorListener listener : this.hub.listeners) {
               listener.onEnvironmentalSensorData(sample, 5, event.values[0]);
            }
            break;
         case 13:
            for (SensorListener listener : this.hub.listeners) {
               listener.onEnvironmentalSensorData(sample, 3, event.values[0]);
            }
         }
      }

   }
}
