/*
 * Kotlin bindings for the native library SelroLixCore, loaded once when the object is first used
 * and exposed as external JNI functions. Almost every call returns an Int status;
 * gipsGetLastErrorMessage returns the error text for the most recent failure, and gipsGetVersion
 * returns a String. Calls that take an IntArray, LongArray or FloatArray pass the array by
 * reference, so the native side can write its results into it. Loading buildings and tiles reports
 * back through the BuildingCallback and TileCallback interfaces.
 */
package com.selrolix

object SelroLixCore {
    /**
     * The library loads on the first access to any member of the object, so a missing or
     * mismatched library shows up as an error at that first call rather than at startup.
     */
    init {
        System.loadLibrary("SelroLixCore");
    }

    external fun gipsInit(context: Any?, path: String?): Int
    external fun gipsDispose(): Int

    external fun gipsGetVersion(): String
    external fun gipsGetBuildNumber(): Int

    external fun gipsSetEventListener(obj: Any?): Int
    external fun gipsGetAuthenticationKey(requestKey: ByteArray): Int
    external fun gipsSetActivationKey(key: ByteArray): Int
    external fun gipsGetActivationTime(timeLeft: LongArray): Int

    external fun gipsGetConfigurationVersion(version: IntArray): Int
    external fun gipsReloadConfiguration(): Int

    external fun gipsGetParameter(value: IntArray, param: Int): Int
    external fun gipsSetParameter(param: Int, value: Int): Int
    external fun gipsSetConfigParameter(key: Int, value: String?): Int

    external fun gipsGetModelCalibrationVersion(version: IntArray): Int
    external fun gipsSetModelCalibrationData(version: Int, data: ByteArray?): Int

    external fun gipsCheckCalibration(calType: IntArray): Int
    external fun gipsComputeCalibration(calType: Int, data: ByteArray): Int
    external fun gipsGetCalibrationFactors(calType: Int, data: FloatArray): Int

    /**
     * Building data comes back through the callback's loadBuilding and loadFloor methods, and
     * further files are asked for through requestAuxiliaryFile; the Int return is only a status.
     */
    external fun gipsLoadBuilding(mapFileName: String, callback: BuildingCallback): Int
    external fun gipsLoadTile(tileFileName: String, callback: TileCallback): Int

    external fun gipsSetIndoorMap(mapFileName: String?): Int
    external fun gipsStartIndoorLocalization(floorLevel: Int): Int
    external fun gipsStopIndoorLocalization(): Int
    external fun gipsStartUniversalLocalization(): Int
    external fun gipsStopUniversalLocalization(): Int

    external fun gipsGetTileVersion(version: IntArray, fileName: String): Int
    external fun gipsAddTileFile(fileName: String?, zoom: Int, x: Int, y: Int): Int
    external fun gipsLateAddTileFile(fileName: String?, zoom: Int, x: Int, y: Int): Int
    external fun gipsAddMapFile(fileName: String?, mapId: String): Int

    /**
     * The region is given by two latitude and longitude corner pairs; gipsClearRegionsOfInterest
     * removes every region added this way.
     */
    external fun gipsAddRegionOfInterest(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Int
    external fun gipsClearRegionsOfInterest(): Int
    external fun gipsSwitchFloor(floorLevel: Int): Int

    /**
     * All the write functions take an Int timestamp, so sensor, location and pose samples fed to
     * the native side must share one time base.
     */
    external fun gipsWriteTick(timestamp: Int): Int
    external fun gipsWriteInertialSensorData(timestamp: Int, type: Int, x: Float, y: Float, z: Float): Int
    external fun gipsWriteEnvironmentalSensorData(timestamp: Int, type: Int, x: Float): Int
    external fun gipsWriteRadioSensorData(timestamp: Int, type: Int, data: ByteArray?): Int

    external fun gipsWriteLocation(timestamp: Int,
                                   latitude: Double, longitude: Double, altitude: Float,
                                   bearing: Float, speed: Float, accuracy: Float,
                                   provider: Int): Int

    external fun gipsWriteTrackingPose(timestamp: Int, state: Int, pose: FloatArray?): Int
    external fun gipsWriteMarkerPose(timestamp: Int,type: Int, id: Int, pose: FloatArray?): Int

    external fun gipsWriteInferredFloor(timestamp: Int, method: Int, level: Int): Int
    external fun gipsWriteInferredBuilding(timestamp: Int, method: Int, mapId: String?): Int
    external fun gipsWriteInferredLocation(timestamp: Int, method: Int,
                                           latitude: Double, longitude: Double, elevation: Float,
                                           pose: FloatArray?, covariance: FloatArray?): Int
    external fun gipsWriteInferredOrientation(timestamp: Int, method: Int,
                                              quaternion: FloatArray?, covariance: FloatArray?): Int

    external fun gipsWritePosition(timestamp: Int, x: Float, y: Float, z: Float, accuracy: Float): Int
    external fun gipsWriteAttitude(timestamp: Int, x: Float, y: Float, z: Float, w: Float): Int
    /**
     * Attitude is read into two caller-supplied arrays, a quaternion and a heading, and each must
     * be large enough for the native side to fill.
     */
    external fun gipsReadAttitude(quaternion: FloatArray, heading: FloatArray): Int

    external fun gipsGetLastErrorMessage(): String

    /**
     * Callback used with gipsLoadBuilding: building metadata, including its floor count, arrives
     * through loadBuilding, and each floor's size, heading and coordinates arrive through
     * loadFloor.
     */
    interface BuildingCallback {
        fun loadBuilding(id: String, name: String, version: Int, floorCount: Int, payload: String?, payloadFormat: String?)
        fun loadFloor(id: String, name: String, level: Int, width: Float, height:Float, heading: Float, quota: Float, coordinates: DoubleArray, payload: String?, payloadFormat: String?)

        fun requestAuxiliaryFile(type: Int, name: String)
    }

    /**
     * Callback used with gipsLoadTile; requestBuilding lets tile loading ask the caller for a
     * building by its id.
     */
    interface TileCallback {
        fun loadTile(zoom: Int, x: Int, y: Int, version: Int)

        fun requestBuilding(buildingId: String)
        fun requestAuxiliaryFile(type: Int, name: String)
    }
}
