/*
 * Camera feature that carries one requested StabilizationMode under the VIDEO_STABILIZATION key;
 * toString prints the mode's enum name.
 */
package camera.features;

import kotlin.jvm.internal.Intrinsics;

import androidx.camera.core.featuregroup.GroupableFeature;

/**
 * A feature that selects a video stabilization mode via [StabilizationMode].
 */
public final class VideoStabilizationFeature extends GroupableFeature {

    /**
     * OFF is exposed as the default, but the constructor does not apply it, so callers must pass a
     * mode.
     */
    public static final StabilizationMode DEFAULT_MODE = StabilizationMode.OFF;

    /**
     * The requested stabilization mode.
     */
    public final StabilizationMode mode;

    public final FeatureKey key;

    public VideoStabilizationFeature(StabilizationMode mode) {
        // A null mode is rejected here with an exception.
        Intrinsics.checkNotNullParameter(mode, "mode");
        this.mode = mode;
        this.key = FeatureKey.VIDEO_STABILIZATION;
    }

    @Override
    public final FeatureKey getKey() {
        return this.key;
    }

    @Override
    public final String toString() {
        return "VideoStabilizationFeature(mode=" + this.mode.name() + ')';
    }
}
