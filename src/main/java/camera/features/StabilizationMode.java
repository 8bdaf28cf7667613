/*
 * Lists the three stabilization modes and keeps a Kotlin EnumEntries list of them, built once.
 */
package camera.features;

import kotlin.enums.EnumEntriesKt;

/**
 * Video stabilization modes.
 */
public enum StabilizationMode {
    OFF,

    ON,

    PREVIEW;

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

}
