package com.unity3d.player.platform;

import android.media.Image;
import android.media.ImageReader;

public class ImageCallback implements ImageReader.OnImageAvailableListener {
    private final CameraController camera;

    public ImageCallback(final CameraController camera) {
        this.camera = camera;
    }

    /** The new image replaces the held one, which is closed: the reader holds two at most. */
    @Override
    public void onImageAvailable(final ImageReader reader) {
        final Image next = reader.acquireNextImage();
        if (next != null) {
            if (camera.image != null) {
                camera.image.close();
            }
            camera.image = next;
            camera.callback.onCameraFrame(camera);
        }
    }
}
