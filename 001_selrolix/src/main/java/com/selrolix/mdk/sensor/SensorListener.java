/*
 * Callbacks a consumer implements to receive sensor, location, pose and inference results, each
 * tagged with a sample index. SensorDispatcher calls only the inertial and environmental
 * callbacks.
 */
package com.selrolix.mdk.sensor;

public interface SensorListener {
   void onTick(int sample);

   /**
    * The type is a small integer code; SensorDispatcher sends 0, 1 and 2 here.
    */
   void onInertialSensorData(int sample, int type, float x, float y, float z);

   void onEnvironmentalSensorData(int sample, int type, float value);

   void onRadioSensorData(int sample, int type, byte[] data);

   void onLocationSensorData(int sample, double latitude, double longitude, float alt, float bearing, float speed, float accuracy, int provider);

   void onTrackingPose(int sample, int source, float[] pose);

   void onMarkerPose(int sample, int source, int markerId, float[] pose);

   void onInferredLocation(int sample, int algorithm, double latitude, double longitude, float accuracy, float[] position, float[] stddev);

   void onInferredOrientation(int sample, int algorithm, float[] orientation, float[] stddev);

   void onInferredFloor(int sample, int algorithm, int floor);

   void onInferredBuilding(int sample, int algorithm, String building);
}
