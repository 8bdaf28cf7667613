/*
 * A Callable that reads the shared MLKitImageUtils logger and returns null; MobileVisionBase
 * passes it as the load task.
 */
package mlkit.vision;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.concurrent.Callable;

public final class NoOpCallable implements Callable {
    public static final NoOpCallable INSTANCE = new NoOpCallable();

    @Override // java.util.concurrent.Callable
    public final Object call() {
        GmsLogger logger = MLKitImageUtils.LOGGER;
        return null;
    }
}
