package camera.features;

import Y3.A5_2;

/**
 * Identifies the type of a camera feature.
 */
public enum FeatureKey {
    DYNAMIC_RANGE,
    FPS_RANGE,
    VIDEO_STABILIZATION,
    IMAGE_FORMAT;

    /**
     * Built once from values(), so every caller shares the same entries list.
     */
    private static final U6.a_2 ENTRIES = A5_2.a(values());

    public static U6.a_2 getEntries() {
        return ENTRIES;
    }
}
