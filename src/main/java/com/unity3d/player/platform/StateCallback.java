package com.unity3d.player.platform;

import android.hardware.camera2.CameraDevice;

/**
 * Hands cameraLock's permit back to the open or close that waits for it. A device lost after it
 * opened is closed with no one waiting, so its onClosed keeps the permit count at one.
 */
public class StateCallback extends CameraDevice.StateCallback {
    private final CameraController camera;
    private boolean lostAfterOpen = false;

    public StateCallback(final CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void onOpened(final CameraDevice device) {
        camera.cameraDevice = device;
        CameraController.cameraLock.release();
    }

    @Override
    public void onClosed(final CameraDevice device) {
        if (lostAfterOpen) {
            lostAfterOpen = false;
        } else {
            CameraController.cameraLock.release();
        }
    }

    @Override
    public void onDisconnected(final CameraDevice device) {
        lostAfterOpen = camera.cameraDevice != null;
        camera.onDeviceDisconnected(device);
    }

    @Override
    public void onError(final CameraDevice device, final int error) {
        onDisconnected(device);
    }
}
