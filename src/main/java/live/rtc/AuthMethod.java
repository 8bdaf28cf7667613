package live.rtc;

import app.codec.EnumEntriesUtils;
import enumsupport.EnumEntries;

public enum AuthMethod {
    TICKET,
    APP_ACCESS;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries entries = EnumEntriesUtils.entriesOf(values());
}
