package app.live.capture;

import app.codec.EnumEntriesUtils;
import enums.EntryList;

/**
 * Each constant carries a fixed string returned by getH5Value, e.g. TOP_TABS gives "top-tabs".
 */
public enum TabBarStyle {
    BOTTOM_TABS("bottom-tabs"),
    TOP_TABS("top-tabs");

    private static final EntryList $ENTRIES;
    private final String h5Value;

    static {
        $ENTRIES = EnumEntriesUtils.entriesOf(values());
    }

    TabBarStyle(String str) {
        this.h5Value = str;
    }

    public final String getH5Value() {
        return this.h5Value;
    }
}
