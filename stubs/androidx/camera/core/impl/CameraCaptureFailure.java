// Stand-in for androidx.camera.core.impl.CameraCaptureFailure of CameraX (not served): why a
// capture request failed.
package androidx.camera.core.impl;

public class CameraCaptureFailure {
    public enum Reason { ERROR }

    private final Reason reason;

    public CameraCaptureFailure(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
