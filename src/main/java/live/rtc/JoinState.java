/*
 * Three constants naming the phases of a join; apart from the Kotlin entries list, the type adds
 * nothing.
 */
package live.rtc;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum JoinState {
    JOINING,
    JOINED,
    LEAVING;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
