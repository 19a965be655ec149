package com.selrolix.mdk.ar

/**
 * Handed to a camera-frame callback (CameraSession.requestCameraFrame) when a frame is copied.
 */
class CameraFrameReader
