package host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the camera device's side of a capture session, which Robolectric lacks: each
 * capture completes through its CaptureCallback on the handler given, the repeating request is
 * kept until stopRepeating, and abortCaptures drops the captures still in flight. A completed
 * capture carries no result. Apply it with @Config(shadows = ShadowCaptureSession.class).
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl session;
    private final Set<Handler> handlers = new HashSet<>();
    private CaptureRequest repeatingRequest;
    private int sequence = 0;
    /** Every request that capture was given, in order. */
    public final List<CaptureRequest> captured = new ArrayList<>();

    /** The request that setRepeatingRequest set and stopRepeating has not stopped, or null. */
    public CaptureRequest getRepeatingRequest() {
        return repeatingRequest;
    }

    @Override
    @Implementation
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, final Handler handler) {
        captured.add(request);
        handlers.add(handler);
        handler.postAtTime(() -> callback.onCaptureCompleted(session, request, null), this, SystemClock.uptimeMillis());
        return ++sequence;
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, final Handler handler) {
        repeatingRequest = request;
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating() {
        repeatingRequest = null;
    }

    @Implementation
    protected void abortCaptures() {
        repeatingRequest = null;
        for (final Handler handler : handlers) {
            handler.removeCallbacksAndMessages(this);
        }
    }
}
