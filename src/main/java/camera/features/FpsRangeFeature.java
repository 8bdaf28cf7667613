package camera.features;

import android.util.Range;

import androidx.camera.core.featuregroup.GroupableFeature;

/**
 * A feature representing the video frame rate range.
 */
public final class FpsRangeFeature extends GroupableFeature {

    /**
     * A fixed range of 30 to 30 frames per second.
     */
    public static final Range<Integer> FPS_RANGE = new Range<>(30, 30);

    /**
     * The minimum video frame rate.
     */
    public final int minFps;

    /**
     * The maximum video frame rate.
     */
    public final int maxFps;

    public final FeatureKey key;

    /**
     * Both bounds are always 60, so this feature asks for a constant 60 frames per second.
     */
    public FpsRangeFeature() {
        this.minFps = 60;
        this.maxFps = 60;
        this.key = FeatureKey.FPS_RANGE;
    }

    @Override
    public final FeatureKey getKey() {
        return this.key;
    }

    @Override
    public final String toString() {
        // The default instance renders as FpsRangeFeature(minFps=60, maxFps=60).
        return util.Outlines.appendAndClose(new StringBuilder("FpsRangeFeature(minFps=")
                .append(this.minFps).append(", maxFps="), this.maxFps, ')');
    }
}
