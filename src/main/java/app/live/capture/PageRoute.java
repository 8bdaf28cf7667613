/*
 * Named entry pages with their paths. After normalizing, the "/" of HOME gives the key "home", so
 * a current page of "home" or "/" counts as that route.
 */
package app.live.capture;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;
import kotlin.NoWhenBranchMatchedException;

public enum PageRoute {
    HOME,
    RECHARGE;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public final String getRoute() {
        int ordinal = ordinal();
        if (ordinal == 0) {
            return "/";
        }
        if (ordinal == 1) {
            return "/recharge";
        }
        throw new NoWhenBranchMatchedException();
    }
}
