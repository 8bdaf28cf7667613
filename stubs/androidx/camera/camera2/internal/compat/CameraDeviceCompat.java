// Stand-in for androidx.camera.camera2.internal.compat.CameraDeviceCompat of CameraX (not served):
// the executor wrapper of a device state callback, holding the wrapped callback.
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraDevice;

import java.util.concurrent.Executor;

public final class CameraDeviceCompat {
    private CameraDeviceCompat() {
    }

    public static final class StateCallbackExecutorWrapper {
        public final Executor mExecutor;
        public final CameraDevice.StateCallback mWrappedCallback;

        public StateCallbackExecutorWrapper(Executor executor, CameraDevice.StateCallback wrappedCallback) {
            this.mExecutor = executor;
            this.mWrappedCallback = wrappedCallback;
        }
    }
}
