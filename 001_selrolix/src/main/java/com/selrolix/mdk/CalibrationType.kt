package com.selrolix.mdk

/** The calibrations [CalibrationManager] runs and [LocationListener.onCalibrationRequest] asks for. */
enum class CalibrationType {
    Stationary, Leveled, MagneticFast, MagneticFull
}
