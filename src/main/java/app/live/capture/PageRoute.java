package app.live.capture;

import app.codec.EnumEntriesUtils;
import enums.EntryList;
import errors.FragmentInstantiationException;

public enum PageRoute {
    HOME,
    RECHARGE;

    private static final EntryList $ENTRIES;

    static {
        $ENTRIES = EnumEntriesUtils.entriesOf(values());
    }

    /**
     * Maps each constant by ordinal to its path: HOME gives "/", RECHARGE "/recharge". A constant
     * with no branch here throws.
     */
    public final String getRoute() {
        int ordinal = ordinal();
        if (ordinal == 0) {
            return "/";
        }
        if (ordinal == 1) {
            return "/recharge";
        }
        throw new FragmentInstantiationException();
    }
}
