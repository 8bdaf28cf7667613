/*
 * Enumerates the four camera feature kinds and exposes them as a Kotlin EnumEntries list built
 * once from values().
 */
package camera.features;

import kotlin.enums.EnumEntriesKt;

/**
 * Identifies the type of a camera feature.
 */
public enum FeatureKey {
    DYNAMIC_RANGE,
    FPS_RANGE,
    VIDEO_STABILIZATION,
    IMAGE_FORMAT;

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
