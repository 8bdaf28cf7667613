/*
 * Two constants, TICKET and APP_ACCESS, whose entries list is built once from values() when the
 * enum loads.
 */
package live.rtc;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum AuthMethod {
    TICKET,
    APP_ACCESS;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
