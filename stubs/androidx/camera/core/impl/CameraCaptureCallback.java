// Stand-in for androidx.camera.core.impl.CameraCaptureCallback of CameraX (not served): the
// per-capture callback the SDK's merged dispatch task forwards results and failures to.
package androidx.camera.core.impl;

public abstract class CameraCaptureCallback {
    public void onCaptureCompleted(int captureConfigId, CameraCaptureResult cameraCaptureResult) {
    }

    public void onCaptureFailed(int captureConfigId, CameraCaptureFailure failure) {
    }
}
