/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves: what a camera
 * source reports about the device's camera.
 */
package com.pedro.encoder.input.video;

public interface CameraCallbacks {
    void onCameraChanged(CameraHelper.Facing facing);
    void onCameraOpened();
    void onCameraDisconnected();
    void onCameraError(String error);
}
