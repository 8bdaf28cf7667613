package androidx.camera.core.featuregroup;

/**
 * Stand-in for CameraX's {@code androidx.camera.core.featuregroup.GroupableFeature} (camera-core
 * 1.5, not served): a camera feature that can be asked for as part of a feature group. Each
 * feature names its type through its key; the project's features (frame-rate range, image format,
 * video stabilization) return their {@code camera.features.FeatureKey}.
 */
public abstract class GroupableFeature {
    public abstract Object getKey();
}
