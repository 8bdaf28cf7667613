// Stand-in for androidx.camera.core.ImageCapture of CameraX (not served): the takePicture call
// the SDK's merged dispatch task makes, with the option and callback types it names.
package androidx.camera.core;

import java.io.File;
import java.util.concurrent.Executor;

public class ImageCapture {
    /** Where a picture is written. */
    public static final class OutputFileOptions {
        public final File file;

        public OutputFileOptions(File file) {
            this.file = file;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(File savedFile);

        void onError(Exception error);
    }

    /**
     * This stand-in has no camera attached: it reports on the executor that no picture could be
     * taken, as CameraX does when the use case is not bound to a camera.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> callback.onError(
                new IllegalStateException("Not bound to a valid Camera [" + this + "]")));
    }
}
