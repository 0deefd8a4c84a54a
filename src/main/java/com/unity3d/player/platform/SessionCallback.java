/*
 * Finishes starting a preview once the capture session is configured. Under the controller's lock
 * it stores the session, then builds a preview-template request aimed at the controller's surface
 * with the controller's fps range, and starts autofocus. If the request cannot be built, the error
 * is logged and the builder and autofocus steps after the failing call are skipped.
 */
package com.unity3d.player.platform;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class SessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController camera;

    public SessionCallback(final CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void onConfigured(final CameraCaptureSession session) {
        synchronized (camera.lock) {
            camera.captureSession = session;
            try {
                // Each configured session gets a fresh builder, so settings from an earlier
                // session's request are not carried over.
                camera.requestBuilder = camera.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                camera.requestBuilder.addTarget(camera.surface);
                camera.requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, camera.fpsRange);
                camera.startAutoFocus();
            } catch (CameraAccessException ex) {
                Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
            }
        }
    }

    @Override
    public void onConfigureFailed(final CameraCaptureSession session) {
    }
}
