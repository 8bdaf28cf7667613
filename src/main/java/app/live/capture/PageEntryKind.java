package app.live.capture;

import app.codec.EnumEntriesUtils;
import enums.EntryList;

/**
 * Returned by PageNavigator.resolveEntryKind. PRIMARY is used only for the entry page itself.
 */
public enum PageEntryKind {
    PRIMARY,
    SECONDARY;

    private static final EntryList $ENTRIES;

    static {
        $ENTRIES = EnumEntriesUtils.entriesOf(values());
    }
}
