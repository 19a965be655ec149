package com.selrolix.mdk.sensor;

/**
 * Receives sensor samples, each tagged first with a sample index. In the dispatcher, inertial type
 * 0 is the accelerometer in g, 1 the magnetometer and 2 the gyroscope. Environmental type 3 is
 * temperature, 4 pressure and 5 humidity.
 */
public interface SensorListener {
   void onTick_WZ4Q5Ns(int sample);

   void onInertialSensorData_iyaXS9w(int sample, int type, float x, float y, float z);

   void onEnvironmentalSensorData_OzbTU_A(int sample, int type, float value);

   void onRadioSensorData_OzbTU_A(int sample, int type, byte[] data);

   void onLocationSensorData_J7pt5BY(int sample, double latitude, double longitude, float alt, float accuracy, float bearing, float speed, int provider);

   void onTrackingPose_OzbTU_A(int sample, int source, float[] pose);

   void onMarkerPose_SGjrQA4(int sample, int source, int markerId, float[] pose);

   void onInferredLocation_w56Qo_k(int sample, int algorithm, double latitude, double longitude, float accuracy, float[] position, float[] stddev);

   void onInferredOrientation_SGjrQA4(int sample, int algorithm, float[] orientation, float[] stddev);

   void onInferredFloor_OzbTU_A(int sample, int algorithm, int floor);

   void onInferredBuilding_OzbTU_A(int sample, int algorithm, String building);
}
