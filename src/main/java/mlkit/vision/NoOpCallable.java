package mlkit.vision;

import common.Location;

import java.util.concurrent.Callable;

public final class NoOpCallable implements Callable {
    public static final NoOpCallable INSTANCE = new NoOpCallable();

    @Override // java.util.concurrent.Callable
    public final Object call() {
        Location logger = MobileVisionBase.LOGGER;
        return null;
    }
}
