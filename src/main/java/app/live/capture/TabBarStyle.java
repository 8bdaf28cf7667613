/*
 * Tab bar layouts, each carrying the string sent to the H5 page for that layout.
 */
package app.live.capture;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum TabBarStyle {
    BOTTOM_TABS("bottom-tabs"),
    TOP_TABS("top-tabs");

    private static final EnumEntries $ENTRIES;
    private final String h5Value;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    TabBarStyle(String str) {
        this.h5Value = str;
    }

    public final String getH5Value() {
        return this.h5Value;
    }

    /** The value the H5 bridge config carries (BridgeConfigBuilder). */
    public final String wireValue() {
        return this.h5Value;
    }
}
