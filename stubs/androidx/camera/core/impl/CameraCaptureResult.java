// Stand-in for androidx.camera.core.impl.CameraCaptureResult of CameraX (not served): the result
// of one capture request, with its timestamp.
package androidx.camera.core.impl;

public interface CameraCaptureResult {
    long getTimestamp();
}
