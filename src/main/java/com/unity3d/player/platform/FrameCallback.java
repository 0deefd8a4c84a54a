/*
 * Frame listener for the texture path: each frame the SurfaceTexture reports goes straight to the
 * controller's callback, with no image to acquire or close.
 */
package com.unity3d.player.platform;

import android.graphics.SurfaceTexture;

public class FrameCallback implements SurfaceTexture.OnFrameAvailableListener {
    private final CameraController camera;

    public FrameCallback(final CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture texture) {
        camera.callback.onCameraFrame(camera);
    }
}
