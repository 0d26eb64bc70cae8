/*
 * Stand-in for the streaming library (com.pedro.*), which no registry here serves. The camera is a
 * device: this source only opens the device's camera through the system CameraManager (the back
 * one first), reports it opened, lost or failed, and keeps exposure, zoom and focus point as values
 * that a new opening resets, as a new capture session would. No frames are captured.
 */
package com.pedro.encoder.input.sources.video;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pedro.encoder.input.video.CameraCallbacks;

public class Camera2Source extends VideoSource {
    private final CameraManager cameraManager;
    private CameraCallbacks callbacks;
    private CameraDevice.StateCallback opening;
    private CameraDevice device;
    private int exposure;
    private float zoom = 1f;
    private float lastDistance;
    private PointF focusPoint;

    public Camera2Source(Context context) {
        cameraManager = context.getSystemService(CameraManager.class);
    }

    public void setCameraCallback(CameraCallbacks callbacks) { this.callbacks = callbacks; }

    @Override
    public void start() {
        String id = null;
        try {
            for (String candidate : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(candidate)
                        .get(CameraCharacteristics.LENS_FACING);
                if (id == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    id = candidate;
                }
            }
            if (id == null) throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "No camera available");
            CameraDevice.StateCallback request = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    if (opening != this) {
                        camera.close();
                        return;
                    }
                    device = camera;
                    exposure = 0;
                    zoom = 1f;
                    focusPoint = null;
                    if (callbacks != null) callbacks.onCameraOpened();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    if (lost(this, camera) && callbacks != null) callbacks.onCameraDisconnected();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    if (lost(this, camera) && callbacks != null) callbacks.onCameraError("Camera error " + error);
                }
            };
            opening = request;
            cameraManager.openCamera(id, request, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            opening = null;
            if (callbacks != null) callbacks.onCameraError(String.valueOf(e.getMessage()));
        }
    }

    /** Closes a camera the system took away; true when it was the current one. */
    private boolean lost(CameraDevice.StateCallback request, CameraDevice camera) {
        camera.close();
        if (opening != request) return false;
        stop();
        return true;
    }

    @Override
    public void stop() {
        opening = null;
        if (device != null) device.close();
        device = null;
    }

    @Override
    public boolean isRunning() { return opening != null; }

    /** Closes and opens the camera again. */
    public void restart() {
        stop();
        start();
    }

    public String getCurrentCameraId() { return device != null ? device.getId() : null; }

    public int getExposure() { return exposure; }

    public void setExposure(int exposure) { this.exposure = exposure; }

    public float getZoom() { return zoom; }

    /** Pinch zoom: the distance between two fingers scales the zoom, within the camera's range. */
    public void setZoom(MotionEvent event) {
        if (event.getPointerCount() < 2 || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            lastDistance = 0f;
            return;
        }
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (lastDistance > 0f && distance > 0f) {
            zoom = Math.max(1f, Math.min(maxZoom(), zoom * distance / lastDistance));
        }
        lastDistance = distance;
    }

    private float maxZoom() {
        try {
            Float max = cameraManager.getCameraCharacteristics(getCurrentCameraId())
                    .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            return max != null ? max : 1f;
        } catch (Exception e) {
            return 1f;
        }
    }

    /** Keeps the touched point, as a fraction of the view, for the camera to focus on. */
    public void tapToFocus(View view, MotionEvent event) {
        focusPoint = new PointF(event.getX() / view.getWidth(), event.getY() / view.getHeight());
    }

    public PointF getFocusPoint() { return focusPoint; }
}
