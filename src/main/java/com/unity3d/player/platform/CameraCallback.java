package com.unity3d.player.platform;

/**
 * Handed in by the controller's caller. Called on the controller's handler thread for each new
 * frame, which is read from camera.image (YUV) or camera.surfaceTexture (texture).
 */
public interface CameraCallback {
    void onCameraFrame(CameraController camera);
}
