/*
 * Forwards each completed capture to the controller by passing only the request's tag to
 * onCaptureTag. The result object is ignored, so a null result, such as the test session delivers,
 * does no harm.
 */
package com.unity3d.player.platform;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public class CaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController camera;

    public CaptureCallback(final CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
        camera.onCaptureTag(request.getTag());
    }
}
