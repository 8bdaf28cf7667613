// Stand-in for androidx.camera.camera2.internal.compat.CameraCaptureSessionCompat of CameraX (not
// served): the executor wrapper of a capture callback, holding the wrapped callback.
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCaptureSession;

import java.util.concurrent.Executor;

public final class CameraCaptureSessionCompat {
    private CameraCaptureSessionCompat() {
    }

    public static final class CaptureCallbackExecutorWrapper {
        public final Executor mExecutor;
        public final CameraCaptureSession.CaptureCallback mWrappedCallback;

        public CaptureCallbackExecutorWrapper(Executor executor, CameraCaptureSession.CaptureCallback wrappedCallback) {
            this.mExecutor = executor;
            this.mWrappedCallback = wrappedCallback;
        }
    }
}
