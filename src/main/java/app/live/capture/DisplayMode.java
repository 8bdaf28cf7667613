/*
 * Three ways a page can be shown. $ENTRIES caches the values for Kotlin's entries API.
 */
package app.live.capture;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum DisplayMode {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
