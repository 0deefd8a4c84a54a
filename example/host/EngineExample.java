/*
 * Acts as the engine would, calling the platform layer in order against one fake back-facing
 * camera added to Robolectric's camera service and printing each answer. It builds the activity,
 * reads the network type, lists each camera's properties, opens camera 0 for a YUV preview, draws
 * three frames, focuses on a point, pauses and resumes, and releases. ServiceContext wrappers hand
 * the platform code the service it needs. After each step that posts work, the controller's
 * handler looper is idled so the posted callbacks run before results are read.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.platform.CameraController;
import com.unity3d.player.platform.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;

/**
 * Plays the native engine's part, which is a host and not in this repository: it calls the
 * platform layer step by step on one camera added to Robolectric's CameraManager and prints what
 * comes back. Run it with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCaptureSession.class)
public class EngineExample {
    /**
     * Incremented by the controller's frame callback; a fresh test instance starts it at zero.
     */
    private int frames = 0;

    @Test
    public void run() {
        final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // The camera has to be added before getCameraIds runs, because the listing comes from this
        // shadowed manager.
        shadowOf(manager).addCamera("0", camera());
        System.out.println("1. activity: " + activity.getClass().getSimpleName());

        // The ServiceContext returns the connectivity manager for whatever service name
        // NetworkMonitor asks for.
        final NetworkMonitor network = new NetworkMonitor(new ServiceContext(activity, activity.getSystemService(Context.CONNECTIVITY_SERVICE)));
        System.out.println("2. network type: " + network.getNetworkType());

        // A second wrapper answers every service request with the camera manager, for the camera
        // calls that follow.
        final Context context = new ServiceContext(activity, manager);
        final String[] ids = CameraController.getCameraIds(context);
        for (int i = 0; i < ids.length; i++) {
            System.out.println("3. camera " + ids[i] + ": orientation " + CameraController.getSensorOrientation(context, i)
                    + ", front " + CameraController.isFrontFacing(context, i) + ", autofocus " + CameraController.hasAutoFocus(context, i)
                    + ", 35mm " + CameraController.getFocalLength35mm(context, i) + ", sizes " + Arrays.toString(CameraController.getOutputSizes(context, i)));
        }

        // The callback only counts frames, so the check below can tell whether any image reached
        // it.
        final CameraController camera = new CameraController(c -> frames++);
        // Asks for camera 0 at 1280x720 and 30 fps with texture name 0, which gives the YUV path
        // backed by an ImageReader.
        if (!camera.open(context, 0, 1280, 720, 30, 0, null)) {
            throw new IllegalStateException("open gave false");
        }
        System.out.println("4. opened: preview " + camera.previewRect.width() + "x" + camera.previewRect.height() + ", fps " + camera.fpsRange);

        // startPreview's session setup completes through callbacks on the handler, so the looper
        // is idled before any frame is drawn.
        camera.startPreview();
        idle(camera);
        for (int i = 0; i < 3; i++) {
            final Surface surface = camera.imageReader.getSurface();
            // Locking and posting an empty canvas on the reader's surface queues one image, which
            // ImageCallback passes on when the handler idles.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            idle(camera);
        }
        if (frames == 0) {
            throw new IllegalStateException("no frames");
        }
        System.out.println("5. YUV preview: " + frames + " frames, state " + camera.state);

        // Sets the point to focus on before cancelAutoFocus, which sends a cancel capture and then
        // a start capture that carries this point as an AF region.
        camera.focusX = 0.25f;
        camera.focusY = 0.75f;
        camera.cancelAutoFocus();
        idle(camera);
        // requestBuilder holds the AF region that the controller placed in its request, so the
        // printed rectangle shows where the point was mapped.
        System.out.println("6. focus region: " + camera.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0] + ", focusing " + camera.focusing);

        camera.pausePreview();
        // The state goes to 2 on pause and back to 1 on resume, matching what the controller test
        // asserts.
        System.out.print("7. paused: state " + camera.state);
        camera.startPreview();
        System.out.println(", resumed: state " + camera.state);

        camera.release();
        // One available permit means the device was closed and cameraLock was handed back.
        System.out.println("8. released: lock permits " + CameraController.cameraLock.availablePermits());
    }

    private static void idle(final CameraController camera) {
        // Runs every message already queued on the controller's handler looper, where capture
        // completions and image callbacks are delivered.
        shadowOf(camera.handler.getLooper()).idle();
    }

    /**
     * Builds a back-facing camera with a 270-degree sensor, one AF region, a 4.25 mm lens on a
     * 5.6x4.2 mm sensor, a 4032x3024 active array, YUV sizes 1280x720 and 1920x1080, and a single
     * 15–30 fps range.
     */
    private static CameraCharacteristics camera() {
        final CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.25f});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build());
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        return c;
    }
}
