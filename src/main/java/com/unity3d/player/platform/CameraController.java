/*
 * Wraps the Android camera2 API to list cameras, report their properties, and stream preview
 * frames from one chosen device into either a GL texture or a YUV ImageReader. Static helpers
 * answer per-device queries through a cached CameraManager and camera id list. An instance is used
 * in order: open, then startPreview, optionally pausePreview, startAutoFocus or cancelAutoFocus,
 * then stopPreview and release. Camera callbacks run on one HandlerThread created in the
 * constructor, the one-permit cameraLock serializes opening and closing the device, and the lock
 * object guards captureSession against teardown from another thread. Autofocus maps normalized
 * focus coordinates onto the sensor's active array using the crop offsets computed in open.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraController {
    /**
     * Single-permit semaphore shared by every instance; open and closeCamera take it with a
     * 4-second timeout, so device open and close steps of different controllers cannot overlap.
     */
    public static final Semaphore cameraLock = new Semaphore(1);
    /**
     * Cached process-wide and filled on the first getCameraManager call from whichever Context is
     * passed first.
     */
    public static CameraManager cameraManager;
    public static String[] cameraIds;
    public CameraCallback callback = null;

    public Rect previewRect;
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession captureSession = null;
    /**
     * Sensor active pixel array, set in open only when the device supports autofocus regions;
     * startAutoFocus reads it only when maxFocusRegions is non-zero.
     */
    public Rect activeArrayRect;
    public int maxFocusRegions;
    /**
     * Half the edge length of the square metering region, one twentieth of the shorter
     * active-array side, so a 4000x3000 array gives 150.
     */
    public int focusRegionSize;
    /**
     * Normalized focus point in 0..1; the default -1 lies outside that range, which makes
     * startAutoFocus choose continuous autofocus instead of a region.
     */
    public float focusX = -1;
    public float focusY = -1;
    /**
     * Crop margins in active-array pixels that fit the preview aspect ratio inside the sensor;
     * computed in open.
     */
    public int offsetX, offsetY;
    /**
     * True from the start of a one-shot autofocus until onCaptureTag handles that request's tag.
     */
    public boolean focusing = false;
    /**
     * Guards captureSession in pausePreview, stopPreview, onDeviceDisconnected and onCaptureTag.
     */
    public final Object lock = new Object();
    public CameraDevice cameraDevice;
    public HandlerThread handlerThread;
    public Handler handler;
    public Surface surface = null;
    public ImageReader imageReader = null;
    public SurfaceTexture surfaceTexture;
    public int textureName;
    /**
     * Range with equal bounds holding the frame rate chosen in open.
     */
    public Range<Integer> fpsRange;
    public CaptureCallback captureCallback = new CaptureCallback(this);
    private static final int PREVIEW_STATE_STOPPED = 3;
    private static final int PREVIEW_STATE_PAUSED = 2;
    private static final int PREVIEW_STATE_STARTED = 1;
    /**
     * Starts stopped; startPreview uses the paused value to decide whether to resume the repeating
     * request on an existing session.
     */
    public int state = PREVIEW_STATE_STOPPED;
    public final StateCallback stateCallback = new StateCallback(this);
    public final ImageCallback imageListener = new ImageCallback(this);
    public final FrameCallback frameListener = new FrameCallback(this);
    /**
     * Closed and cleared by release; startPreview resets it to null when it creates the reader.
     */
    public Image image;

    public CameraController(final CameraCallback cb) {
        callback = cb;
        // The handler of this thread is passed to openCamera, every capture and session call, and
        // both frame listeners; release quits the thread, so a controller is not reusable
        // afterwards.
        handlerThread = new HandlerThread(UnityPlayerActivity.adjustValue("2D1100041C0025041105171F0E1B0F03"));
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Fetches the system service once and returns the same instance on later calls, whatever
     * Context is passed.
     */
    public static CameraManager getCameraManager(final Context context) {
        if (cameraManager == null) {
            cameraManager = (CameraManager)context.getSystemService(UnityPlayerActivity.adjustValue("0D1100041C00"));
        }
        return cameraManager;
    }

    /**
     * On CameraAccessException an empty array is cached, so later calls return it without asking
     * the system again and any deviceIndex then throws ArrayIndexOutOfBoundsException.
     */
    public static String[] getCameraIds(final Context context) {
        if (cameraIds == null) {
            try {
                cameraIds = getCameraManager(context).getCameraIdList();
            } catch (CameraAccessException ex) {
                Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
                cameraIds = new String[0];
            }
        }
        return cameraIds;
    }

    /**
     * deviceIndex indexes the cached id list; an access error yields 0 rather than an exception.
     */
    public static int getSensorOrientation(final Context context, final int deviceIndex) {
        try {
            return getCameraManager(context).getCameraCharacteristics(getCameraIds(context)[deviceIndex]).get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
            return 0;
        }
    }

    public static boolean isFrontFacing(final Context context, final int deviceIndex) {
        try {
            return getCameraManager(context).getCameraCharacteristics(getCameraIds(context)[deviceIndex]).get(CameraCharacteristics.LENS_FACING).intValue() == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
            return false;
        }
    }

    /**
     * Treats a camera as autofocus-capable when it supports at least one AF metering region, the
     * same test open uses before computing focus geometry.
     */
    public static boolean hasAutoFocus(final Context context, final int deviceIndex) {
        try {
            return getCameraManager(context).getCameraCharacteristics(getCameraIds(context)[deviceIndex]).get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF).intValue() > 0;
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
            return false;
        }
    }

    /**
     * Converts the first listed focal length to a 35 mm equivalent by scaling with 36 mm film
     * width over the sensor's physical width, truncated: 4.0 mm on a 6.0 mm-wide sensor gives
     * 4*36/6 = 24. Returns 0 when no focal length is listed or on an access error.
     */
    public static int getFocalLength35mm(final Context context, final int deviceIndex) {
        try {
            final CameraCharacteristics characteristics = getCameraManager(context).getCameraCharacteristics(getCameraIds(context)[deviceIndex]);
            final float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            final SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if (focalLengths.length > 0) {
                return (int)(focalLengths[0] * 36.0f / sensorSize.getWidth());
            }
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
        }
        return 0;
    }

    /**
     * Returns YUV_420_888 output sizes flattened as width,height pairs, so 1920x1080 and 640x480
     * become [1920, 1080, 640, 480]; returns null when the configuration map is absent, lists no
     * sizes, or cannot be read.
     */
    public static int[] getOutputSizes(final Context context, final int deviceIndex) {
        try {
            final StreamConfigurationMap map = getCameraManager(context)
                    .getCameraCharacteristics(getCameraIds(context)[deviceIndex])
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes;
            if (map == null) {
                Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F520D1F030707061217131A19020F4E0C06155207034D0F01154704040F1901000C0D024B"));
                sizes = null;
            } else {
                sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                if (sizes == null || sizes.length == 0) {
                    sizes = null;
                }
            }
            if (sizes != null) {
                final int[] dimensions = new int[2 * sizes.length];
                for (int i = 0; i < sizes.length; ++i) {
                    dimensions[2 * i] = sizes[i].getWidth();
                    dimensions[2 * i + 1] = sizes[i].getHeight();
                }
                return dimensions;
            }
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
        }
        return null;
    }

    /**
     * Picks a preview size and frame rate, opens the device, and prepares autofocus geometry;
     * returns true only if cameraDevice is non-null when the open wait ends. It reads the static
     * cameraManager directly, so getCameraManager must have run first. textureName and surface are
     * stored for startPreview to choose its output target.
     */
    public final boolean open(final Context context, final int deviceIndex, final int requestedWidth, final int requestedHeight, int frameRate, final int textureName, final Surface surface) {
        CameraCharacteristics cameraCharacteristics;
        try {
            cameraCharacteristics = cameraManager.getCameraCharacteristics(getCameraIds(context)[deviceIndex]);
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
            return false;
        }
        // Legacy hardware only produces a warning; opening continues.
        if (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            Logger.Log(Log.WARN, UnityPlayerActivity.adjustValue("2D1100041C00555F52011E01184E2D2222332D294D090F130312131C154D0D0B1702095207034D121B11170A001A15094F"));
        }
        final StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = null;
        if (map == null) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F520D1F030707061217131A19020F4E0C06155207034D0F01154704040F1901000C0D024B"));
        } else {
            sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        }
        if (sizes == null || sizes.length == 0) {
            return false;
        }
        // Pick the output size closest to the requested one on a logarithmic scale
        int width = 0;
        int height = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < sizes.length; ++i) {
            final int sizeWidth = sizes[i].getWidth();
            final int sizeHeight = sizes[i].getHeight();
            // Summing absolute log ratios treats doubling and halving as equally far. For a
            // 1280x720 request, 1920x1080 scores about 0.41+0.41 = 0.81 and 640x480 scores ln 2 +
            // ln 1.5 ≈ 1.10, so 1920x1080 wins; strict < keeps the earliest size on a tie.
            final double score = Math.abs(Math.log(requestedWidth / (double)sizeWidth)) + Math.abs(Math.log(requestedHeight / (double)sizeHeight));
            if (score < min) {
                min = score;
                height = sizeHeight;
                width = sizeWidth;
            }
        }
        previewRect = new Rect(0, 0, width, height);
        final Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges == null || fpsRanges.length == 0) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F521A111F060B154723223D501F0000060216520F020841000E13451318190C0D0F030B005C"));
            return false;
        }
        // Keep the requested frame rate if a range contains it, otherwise clamp it to the closest range
        int closest = -1;
        double minDistance = Double.MAX_VALUE;
        int i = 0;
        // Stops at the first range containing frameRate within 0.1, leaving it unchanged, so 30
        // against [24,30] stays 30. Otherwise it remembers the range whose nearer bound is
        // closest.
        while (true) {
            if (i >= fpsRanges.length) {
                // With no containing range, the rate snaps to the closest range's upper bound if
                // above it, else its lower bound: 60 against [15,30] becomes 30 and 10 becomes 15.
                // closest is set by then because any finite distance beats MAX_VALUE.
                frameRate = (frameRate > fpsRanges[closest].getUpper()) ? fpsRanges[closest].getUpper() : fpsRanges[closest].getLower();
                break;
            }
            final int lower = fpsRanges[i].getLower();
            final int upper = fpsRanges[i].getUpper();
            if (frameRate + 0.1f > lower && frameRate - 0.1f < upper) {
                break;
            }
            final float distance = Math.min(Math.abs(frameRate - lower), Math.abs(frameRate - upper));
            if (distance < minDistance) {
                closest = i;
                minDistance = distance;
            }
            ++i;
        }
        fpsRange = new Range<>(frameRate, frameRate);
        try {
            // First permit: taken before openCamera and kept on success; each failure path below
            // gives it back.
            if (!cameraLock.tryAcquire(4L, TimeUnit.SECONDS)) {
                Logger.Log(Log.WARN, UnityPlayerActivity.adjustValue("2D1100041C00555F523A19000401141345050F191908000647111D4E1C0202054104041F0B020C41080E15451D1E150308000649"));
                return false;
            }
        } catch (InterruptedException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F52271E19041C131215060B144D1606080B00521A021408000647111D4E1C0202054104041F0B020C41080E15451D1E150308000647") + ex);
            return false;
        }
        try {
            cameraManager.openCamera(getCameraIds(context)[deviceIndex], stateCallback, handler);
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
            cameraLock.release();
            return false;
        } catch (SecurityException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F523D150E141C08131C37161308111A08080B52") + ex);
            cameraLock.release();
            return false;
        } catch (IllegalArgumentException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F52271C010409000B2400090500040015221D110B001908010F47") + ex);
            cameraLock.release();
            return false;
        }
        try {
            // With the single permit already held, this tryAcquire succeeds only after a release
            // of the semaphore, so it waits up to 4 s for one and hands the permit straight back.
            // An interrupt only logs and falls through to the final cameraDevice check.
            if (!cameraLock.tryAcquire(4L, TimeUnit.SECONDS)) {
                Logger.Log(Log.WARN, UnityPlayerActivity.adjustValue("2D1100041C00555F523A19000401141345050F191908000647111D4E1F1D04004104041F0B020C4F"));
                return false;
            }
            cameraLock.release();
        } catch (InterruptedException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F52271E19041C131215060B144D1606080B005219110415070F004506015002110B0F47061303151F004E") + ex);
        }
        this.textureName = textureName;
        this.surface = surface;
        maxFocusRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Without AF regions the geometry fields keep their earlier values, and startAutoFocus
        // takes the continuous path because maxFocusRegions is 0.
        if (maxFocusRegions > 0) {
            activeArrayRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final float activeAspect = (float)activeArrayRect.width() / activeArrayRect.height();
            final float previewAspect = previewRect.width() / (float)previewRect.height();
            // A 4000x3000 array (aspect 1.33) with a 1920x1080 preview (1.78) crops top and
            // bottom: offsetY = (3000 - 4000/1.78)/2 = 375 and offsetX = 0.
            if (previewAspect > activeAspect) {
                offsetX = 0;
                offsetY = (int)((activeArrayRect.height() - activeArrayRect.width() / previewAspect) / 2.0f);
            } else {
                offsetX = (int)((activeArrayRect.width() - activeArrayRect.height() * previewAspect) / 2.0f);
                offsetY = 0;
            }
            focusRegionSize = Math.min(activeArrayRect.width(), activeArrayRect.height()) / 20;
        }
        return cameraDevice != null;
    }

    /**
     * Stops the session, closes the device, drops surfaces and closes the image and reader, then
     * stops the handler thread; device steps run only when a device is open. The thread and
     * handler are cleared only if the join, limited to 4 seconds, is not interrupted.
     */
    public final void release() {
        if (cameraDevice != null) {
            stopPreview();
            closeCamera();
            captureCallback = null;
            surface = null;
            surfaceTexture = null;
            if (image != null) {
                image.close();
                image = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        }
        handlerThread.quit();
        try {
            handlerThread.join(4000L);
            handlerThread = null;
            handler = null;
        } catch (InterruptedException ex) {
            handlerThread.interrupt();
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F52271E19041C131215060B144D1606080B005219110415070F00451401024D1506044707130D1B0A1301140901521A181F040F0547111D4E16040F07120F45") + ex);
        }
    }

    /**
     * Requires a non-null cameraDevice. Takes the permit, closes the device, then waits up to 4 s
     * on a second tryAcquire that succeeds only after another release; cameraDevice is cleared and
     * one permit released whether or not that wait succeeded.
     */
    public final void closeCamera() {
        try {
            if (!cameraLock.tryAcquire(4L, TimeUnit.SECONDS)) {
                Logger.Log(Log.WARN, UnityPlayerActivity.adjustValue("2D1100041C00555F523A19000401141345050F191908000647111D4E1C0202054104041F0B020C41080E154511021F1E08000649"));
                return;
            }
        } catch (InterruptedException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F52271E19041C131215060B144D1606080B00521A021408000647111D4E1C0202054104041F0B020C41080E154511021F1E08000647") + ex);
            return;
        }
        cameraDevice.close();
        try {
            if (!cameraLock.tryAcquire(4L, TimeUnit.SECONDS)) {
                Logger.Log(Log.WARN, UnityPlayerActivity.adjustValue("2D1100041C00555F523A19000401141345050F191908000647111D4E13010E1D0447061303151F0040"));
            }
        } catch (InterruptedException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F52271E19041C131215060B144D1606080B005219110415070F00450601500E0D01120245110F1D08130F41") + ex);
        }
        cameraDevice = null;
        cameraLock.release();
    }

    /**
     * Handles the tag of a completed one-shot request. The first branch compares against the value
     * startAutoFocus attaches, clears focusing and returns to a repeating request with the AF
     * trigger idle; the second compares against the value cancelAutoFocus attaches and calls
     * startAutoFocus again. Both do nothing once captureSession has been cleared.
     */
    public final void onCaptureTag(final Object tag) {
        if (tag == UnityPlayerActivity.adjustValue("281F0E141D")) {
            focusing = false;
            synchronized (lock) {
                if (captureSession != null) {
                    try {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        requestBuilder.setTag(UnityPlayerActivity.adjustValue("3C150A14020015"));
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                    } catch (CameraAccessException ex) {
                        Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
                    }
                }
            }
        } else if (tag == UnityPlayerActivity.adjustValue("2D1103020B0D47031D0D051E")) {
            synchronized (lock) {
                if (captureSession != null) {
                    startAutoFocus();
                }
            }
        }
    }

    /**
     * With AF regions and both focus coordinates in 0..1, sends one capture that triggers
     * autofocus on a square region; otherwise switches the repeating request to continuous-picture
     * autofocus. requestBuilder must exist, and the region path also needs a non-null
     * captureSession, which onCaptureTag checks before calling.
     */
    public final void startAutoFocus() {
        try {
            if (maxFocusRegions != 0 && !(focusX < 0.0f) && !(focusX > 1.0f) && !(focusY < 0.0f) && !(focusY > 1.0f)) {
                focusing = true;
                // Maps the point into the cropped part of the active array with Y flipped so
                // focusY 1 is the top: with a 4000x3000 array and offsetY 375, (0.5, 0.5) gives
                // (2000, 1500) and focusY 1 gives centerY 375.
                int centerX = (int)((activeArrayRect.width() - 2 * offsetX) * focusX + offsetX);
                int centerY = (int)((activeArrayRect.height() - 2 * offsetY) * (1.0 - focusY) + offsetY);
                // Keeps the region, focusRegionSize on each side of the center, one pixel inside
                // the array: with size 150 on a 4000-wide array, centerX stays within 151..3849.
                centerX = Math.max(focusRegionSize + 1, Math.min(centerX, activeArrayRect.width() - focusRegionSize - 1));
                centerY = Math.max(focusRegionSize + 1, Math.min(centerY, activeArrayRect.height() - focusRegionSize - 1));
                // Weight 999 is just under the MeteringRectangle maximum of 1000.
                final MeteringRectangle[] regions = { new MeteringRectangle(centerX - focusRegionSize, centerY - focusRegionSize, focusRegionSize * 2, focusRegionSize * 2, 999) };
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                requestBuilder.setTag(UnityPlayerActivity.adjustValue("281F0E141D"));
                captureSession.capture(requestBuilder.build(), captureCallback, handler);
                return;
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuilder.setTag(UnityPlayerActivity.adjustValue("3C150A14020015"));
            if (captureSession != null) {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
            }
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
        }
    }

    /**
     * Stops the repeating request, then sends one capture that cancels any AF trigger and turns AF
     * off, tagged with the value onCaptureTag's second branch compares against.
     */
    public final void cancelAutoFocus() {
        try {
            if (captureSession != null) {
                captureSession.stopRepeating();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                requestBuilder.setTag(UnityPlayerActivity.adjustValue("2D1103020B0D47031D0D051E"));
                captureSession.capture(requestBuilder.build(), captureCallback, handler);
            }
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
        }
    }

    /**
     * Chooses the output: a SurfaceTexture on the GL texture when textureName is non-zero,
     * otherwise a YUV ImageReader holding up to two images, unless open already supplied a
     * surface. It then resumes the repeating request on a paused session or asks the device for a
     * new session, which completes on the handler; with no session, cameraDevice must be open.
     */
    public void startPreview() {
        if (textureName != 0) {
            if (surface == null) {
                surfaceTexture = new SurfaceTexture(textureName);
                surfaceTexture.setDefaultBufferSize(previewRect.width(), previewRect.height());
                surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
                surface = new Surface(surfaceTexture);
            }
        } else if (surface == null) {
            if (imageReader == null) {
                imageReader = ImageReader.newInstance(previewRect.width(), previewRect.height(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(imageListener, handler);
                image = null;
                surface = imageReader.getSurface();
            }
        }
        try {
            if (captureSession != null) {
                if (state == PREVIEW_STATE_PAUSED) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                }
            } else {
                cameraDevice.createCaptureSession(Arrays.asList(surface), new SessionCallback(this), handler);
            }
            // Set as soon as the session is requested, before it is configured; on an already
            // started session nothing is re-sent.
            state = PREVIEW_STATE_STARTED;
        } catch (CameraAccessException ex) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
        }
    }

    /**
     * Stops the repeating request but keeps the session so startPreview can resume it; the state
     * stays unchanged if stopping fails.
     */
    public final void pausePreview() {
        synchronized (lock) {
            if (captureSession != null) {
                try {
                    captureSession.stopRepeating();
                    state = PREVIEW_STATE_PAUSED;
                } catch (CameraAccessException ex) {
                    Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
                }
            }
        }
    }

    /**
     * Closes and clears the session even if aborting captures failed, so the next startPreview
     * builds a new session.
     */
    public final void stopPreview() {
        synchronized (lock) {
            if (captureSession != null) {
                try {
                    captureSession.abortCaptures();
                } catch (CameraAccessException ex) {
                    Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2D1100041C00555F522D1100041C002606110B031E241602021506071F0341") + ex);
                }
                captureSession.close();
                captureSession = null;
                state = PREVIEW_STATE_STOPPED;
            }
        }
    }

    /**
     * Clears the session under lock so tag handling and the preview methods skip it, then closes
     * the given device and clears the field; the session itself is not closed here.
     */
    public final void onDeviceDisconnected(final CameraDevice cameraDevice) {
        synchronized (lock) {
            captureSession = null;
        }
        cameraDevice.close();
        this.cameraDevice = null;
    }
}
