/*
 * Forwards each sensor sample or inferred result to the matching write call on
 * SelroLixCore.INSTANCE, passing the arguments unchanged. A non-zero return is unpacked into two
 * codes, paired with the core's last error message, and thrown as MdkException.Core. The same
 * method catches it at once and hands it to CoreEventListener.INSTANCE with the sample's time, so
 * no callback passes a core error on to its caller. The class has no fields besides the shared
 * INSTANCE, so one object can serve every sensor source.
 */
package com.selrolix.mdk.sensor;

import com.selrolix.SelroLixCore;
import com.selrolix.mdk.MdkException;
import com.selrolix.mdk.internal.CoreEventListener;

public final class SensorSubscription implements SensorListener {
    /**
     * Set once in the static initializer; since the class keeps no per-call state, every caller
     * can register this one object.
     */
    public static final SensorSubscription INSTANCE;

    // A non-zero result from the core packs two error codes: the high 16 bits and the low 16 bits.
    @Override
    public void onTick(int time) {
        try {
            // A result of 0 means the core accepted the tick; any other value is an error code.
            int result = SelroLixCore.INSTANCE.gipsWriteTick(time);
            if (result != 0) {
                // Worked example: result 0x00030002 gives 3 from the high half and 2 from the low
                // half. The message is read right after the failing write, so it belongs to this
                // failure.
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            // The exception is reported together with the time of the sample that failed, and the
            // method then returns normally, so the sample is dropped without the caller seeing an
            // error.
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    /**
     * Same write, check and report pattern as onTick, here for one three-axis reading from the
     * sensor with the given id.
     */
    @Override
    public void onInertialSensorData(int time, int sensorId, float x, float y, float z) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteInertialSensorData(time, sensorId, x, y, z);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    @Override
    public void onEnvironmentalSensorData(int time, int sensorId, float value) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteEnvironmentalSensorData(time, sensorId, value);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    /**
     * The byte array is handed to the core as given, with no copy or length check here.
     */
    @Override
    public void onRadioSensorData(int time, int sensorId, byte[] data) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteRadioSensorData(time, sensorId, data);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    /**
     * Unlike the other callbacks, this one takes no sensor id; provider is passed through as a
     * plain int.
     */
    @Override
    public void onLocationSensorData(int time, double latitude, double longitude, float altitude, float bearing, float speed, float accuracy, int provider) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteLocation(time, latitude, longitude, altitude, bearing, speed, accuracy, provider);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    @Override
    public void onTrackingPose(int time, int trackerId, float[] pose) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteTrackingPose(time, trackerId, pose);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    /**
     * Both the source id and the marker id go to the core, so one source can report several
     * markers.
     */
    @Override
    public void onMarkerPose(int time, int sourceId, int markerId, float[] pose) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteMarkerPose(time, sourceId, markerId, pose);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    /**
     * The values and variances arrays are forwarded as given; their lengths are not checked here.
     */
    @Override
    public void onInferredLocation(int time, int sourceId, double latitude, double longitude, float accuracy, float[] values, float[] variances) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteInferredLocation(time, sourceId, latitude, longitude, accuracy, values, variances);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    @Override
    public void onInferredOrientation(int time, int sourceId, float[] orientation, float[] variances) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteInferredOrientation(time, sourceId, orientation, variances);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    @Override
    public void onInferredFloor(int time, int sourceId, int floor) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteInferredFloor(time, sourceId, floor);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    /**
     * The building arrives as a String and is forwarded unchanged, null included.
     */
    @Override
    public void onInferredBuilding(int time, int sourceId, String building) {
        try {
            int result = SelroLixCore.INSTANCE.gipsWriteInferredBuilding(time, sourceId, building);
            if (result != 0) {
                throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 0xffff, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
            }

        } catch (MdkException.Core ex) {
            CoreEventListener.INSTANCE.fireException_Qn1smSk(ex, time);
            return;
        }

    }

    static {
        // Created once when the class loads, before any callback can be delivered.
        INSTANCE = new SensorSubscription();
    }
}
