package app.live.capture;

import app.codec.EnumEntriesUtils;
import enums.EntryList;

/**
 * The constants carry no values, so ordinal() follows the declared order.
 */
public enum DisplayMode {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN;

    private static final EntryList $ENTRIES;

    static {
        $ENTRIES = EnumEntriesUtils.entriesOf(values());
    }
}
