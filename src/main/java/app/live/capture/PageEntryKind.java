/*
 * Tells whether a page is the entry page itself or a further page. PageNavigator chooses the
 * value.
 */
package app.live.capture;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum PageEntryKind {
    PRIMARY,
    SECONDARY;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
