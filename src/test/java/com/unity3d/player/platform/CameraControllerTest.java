/*
 * Drives CameraController through Robolectric's camera service with three fake cameras. The tests
 * cover listing, opening, YUV and texture previews, pause and stop, point focus, release and
 * device loss. Each test lists the ids, opens camera 0, and idles the controller's handler looper
 * so session, capture and frame callbacks run. The shadow session records captures and the
 * repeating request so the tests can inspect them. Several tests end by checking that cameraLock
 * has its single permit back and that camera 0 opens again, which shows that a released or lost
 * device leaves the lock free.
 */
package com.unity3d.player.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import host.ServiceContext;
import host.ShadowCaptureSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCaptureSession.class)
public class CameraControllerTest {
    /**
     * The ServiceContext returns this camera manager for any service name, so the controller
     * reaches the shadowed manager that holds the test cameras.
     */
    private final CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    private final Context context = new ServiceContext(RuntimeEnvironment.getApplication(), manager);
    private int frames = 0;

    /** Camera "0" is front facing with sizes and an fps range; "1" lacks the map, "2" the fps ranges. */
    @Before
    public void addCameras() {
        // CameraController keeps cameraIds and cameraManager in static fields. Clearing them makes
        // each test look the cameras up again through its own manager instead of reusing what an
        // earlier test left there.
        CameraController.cameraIds = null;
        CameraController.cameraManager = null;
        shadowOf(manager).addCamera("0", characteristics(true, true));
        shadowOf(manager).addCamera("1", characteristics(false, true));
        shadowOf(manager).addCamera("2", characteristics(true, false));
    }

    /**
     * The map flag also chooses the facing, so camera 0 is front-facing and camera 1 is
     * back-facing. Every camera gets a 4 mm lens on a 6.4x4.8 mm sensor with a 4000x3000 active
     * array and one AF region.
     */
    private static CameraCharacteristics characteristics(final boolean map, final boolean fps) {
        final CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.LENS_FACING, map ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        if (map) {
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build());
        }
        if (fps) {
            s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        }
        return c;
    }

    /** Lists the cameras, as the engine does first, and opens camera 0 at 1280x720. */
    private CameraController open(final int fps, final int textureName) {
        CameraController.getCameraIds(context);
        final CameraController camera = new CameraController(c -> frames++);
        // Texture name 0 gives the YUV path with an ImageReader; the texture test passes 7 and
        // gets no reader.
        assertTrue(camera.open(context, 0, 1280, 720, fps, textureName, null));
        return camera;
    }

    /** Opens camera 0 at 30 fps and waits until its YUV preview's session is configured. */
    private CameraController yuvPreview() {
        final CameraController camera = open(30, 0);
        camera.startPreview();
        // Idling runs the session callbacks that startPreview set off, so captureSession and the
        // repeating request exist when this returns.
        idle(camera);
        return camera;
    }

    private static void idle(final CameraController camera) {
        shadowOf(camera.handler.getLooper()).idle();
    }

    private static void drawFrame(final CameraController camera) {
        // Locking and posting an empty canvas on the reader's surface queues one image, which
        // reaches ImageCallback when the handler idles.
        final Surface surface = camera.imageReader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle(camera);
    }

    private static ShadowCaptureSession session(final CameraController camera) {
        // Gives access to the requests recorded by the controller's live session and to its
        // current repeating request.
        return Shadow.extract(camera.captureSession);
    }

    @Test
    public void listsCamerasAndTheirProperties() {
        // The ids come back in the order the cameras were added.
        assertArrayEquals(new String[] {"0", "1", "2"}, CameraController.getCameraIds(context));
        assertEquals(90, CameraController.getSensorOrientation(context, 0));
        assertTrue(CameraController.isFrontFacing(context, 0));
        assertFalse(CameraController.isFrontFacing(context, 1));
        assertTrue(CameraController.hasAutoFocus(context, 0));
        assertEquals(22, CameraController.getFocalLength35mm(context, 0));
        // Sizes are flattened into width, height pairs in the order the map lists them.
        assertArrayEquals(new int[] {640, 480, 1920, 1080}, CameraController.getOutputSizes(context, 0));
        // Camera 1 has no stream map, so it reports no sizes and an error is logged.
        assertNull(CameraController.getOutputSizes(context, 1));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR));
    }

    @Test
    public void openChoosesSizeRateAndFocusGeometry() {
        // A request for 60 fps is above camera 0's only range of 15–30, and 1280x720 is not
        // offered. The test expects 1920x1080 at a fixed 30 fps.
        CameraController camera = open(60, 0);
        assertEquals(new Rect(0, 0, 1920, 1080), camera.previewRect);
        assertEquals(new Range<>(30, 30), camera.fpsRange);
        assertEquals(375, camera.offsetY);
        assertEquals(150, camera.focusRegionSize);
        camera.release();
        camera = open(24, 0);
        // A request for 24 fps lies inside 15–30 and is kept as a fixed range.
        assertEquals(new Range<>(24, 24), camera.fpsRange);
        camera.release();
        final CameraController other = new CameraController(c -> frames++);
        // Camera 1 lacks the stream map and camera 2 lacks the fps ranges, and open refuses both;
        // the same controller is reused for both attempts.
        assertFalse(other.open(context, 1, 1280, 720, 30, 0, null));
        assertFalse(other.open(context, 2, 1280, 720, 30, 0, null));
        other.release();
    }

    /** A camera service that refuses camera "0" as without the permission, and knows no other. */
    @Implements(CameraManager.class)
    public static class RefusingCameraManager extends ShadowCameraManager {
        @Implementation
        protected CameraDevice openCameraDeviceUserAsync(final String id, final CameraDevice.StateCallback callback,
                final Executor executor, final int uid, final int oomScoreOffset, final int rotationOverride) {
            // The exception is thrown before any device exists, so no state callback fires: camera
            // "0" gets a SecurityException and every other id an IllegalArgumentException.
            throw "0".equals(id) ? new SecurityException("camera permission") : new IllegalArgumentException(id);
        }
    }

    @Test
    @Config(shadows = RefusingCameraManager.class)
    public void openThatTheServiceRefusesFailsAndFreesTheLock() {
        // Camera 3 supplies the second kind of failure. The ids are listed after it is added, so
        // index 3 reaches it.
        shadowOf(manager).addCamera("3", characteristics(true, true));
        CameraController.getCameraIds(context);
        final CameraController camera = new CameraController(c -> frames++);
        for (final int index : new int[] {0, 3}) {
            assertFalse(camera.open(context, index, 1280, 720, 30, 0, null));
            // After each refusal the permit count is still one, so a failed open does not keep
            // cameraLock.
            assertEquals(1, CameraController.cameraLock.availablePermits());
        }
        camera.release();
    }

    @Test
    public void yuvPreviewHandsEachNewImageToTheCallback() {
        final CameraController camera = yuvPreview();
        drawFrame(camera);
        final Image first = camera.image;
        drawFrame(camera);
        drawFrame(camera);
        // Each drawn frame produces exactly one callback.
        assertEquals(3, frames);
        assertEquals(1920, camera.image.getWidth());
        // The first image was closed when a newer one replaced it, so reading from it throws.
        assertThrows(IllegalStateException.class, first::getTimestamp);
        camera.release();
    }

    @Test
    public void texturePreviewHandsEachFrameToTheCallback() {
        final CameraController camera = open(30, 7);
        camera.startPreview();
        idle(camera);
        // With a non-zero texture name, frames go through a SurfaceTexture and no ImageReader is
        // created.
        assertNull(camera.imageReader);
        // The texture's producer signals a frame the way the native side does.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(camera.surfaceTexture)));
        idle(camera);
        assertEquals(1, frames);
        camera.release();
    }

    @Test
    public void pauseResumeAndStop() {
        final CameraController camera = yuvPreview();
        // State 1 follows startPreview, 2 follows pausePreview and 3 follows stopPreview.
        assertEquals(1, camera.state);
        final ShadowCaptureSession session = session(camera);
        assertNotNull(session.getRepeatingRequest());
        camera.pausePreview();
        assertEquals(2, camera.state);
        // Pausing clears the repeating request but keeps the session, and resuming sets the
        // request again.
        assertNull(session.getRepeatingRequest());
        camera.startPreview();
        assertEquals(1, camera.state);
        assertNotNull(session.getRepeatingRequest());
        camera.stopPreview();
        assertEquals(3, camera.state);
        // Stopping drops the session itself, not just its repeating request.
        assertNull(camera.captureSession);
        camera.release();
    }

    @Test
    public void focusesOnAPointAndAgainAfterACancel() {
        final CameraController camera = yuvPreview();
        final ShadowCaptureSession session = session(camera);
        // The preview starts in continuous-picture autofocus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) session.getRepeatingRequest().get(CaptureRequest.CONTROL_AF_MODE));
        camera.focusX = 0.5f;
        camera.focusY = 0.5f;
        camera.cancelAutoFocus();
        idle(camera);
        // cancelAutoFocus is expected to send two captures: a cancel trigger first, then a start
        // trigger.
        assertEquals(2, session.captured.size());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int) session.captured.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        final CaptureRequest focus = session.captured.get(1);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        final MeteringRectangle region = focus.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        // The expected rectangle is centred on (2000, 1500), the middle of the 4000x3000 active
        // array, and measures 300 pixels on each side.
        assertEquals(new Rect(1850, 1350, 2150, 1650), region.getRect());
        // Once the shadow has completed both captures, focusing is false and the repeating request
        // carries the idle trigger again.
        assertFalse(camera.focusing);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) session.getRepeatingRequest().get(CaptureRequest.CONTROL_AF_TRIGGER));
        camera.release();
    }

    @Test
    public void releaseClosesImageAndReaderAndFreesTheCamera() {
        final CameraController camera = yuvPreview();
        drawFrame(camera);
        final Image image = camera.image;
        final ImageReader reader = camera.imageReader;
        camera.release();
        // Release closed both the held image and the reader, and cleared the field.
        assertThrows(IllegalStateException.class, image::getTimestamp);
        assertNull(camera.imageReader);
        assertThrows(IllegalStateException.class, reader::acquireNextImage);
        assertEquals(1, CameraController.cameraLock.availablePermits());
        // Reopening confirms that release freed the camera.
        open(30, 0).release();
    }

    @Test
    public void deviceLossDropsSessionAndDeviceAndTheCameraOpensAgain() {
        final CameraController camera = yuvPreview();
        shadowOf(manager).triggerDisconnect();
        // Idling lets the disconnect that triggerDisconnect reported reach the controller.
        idle(camera);
        assertNull(camera.captureSession);
        assertNull(camera.cameraDevice);
        // The lost device's close leaves the count at one, as StateCallback arranges.
        assertEquals(1, CameraController.cameraLock.availablePermits());
        camera.release();
        // Release still succeeds after the loss, and the camera can be opened again.
        open(30, 0).release();
    }
}
