/*
 * Four constants named for frame origins; apart from the Kotlin entries list, the type has no
 * behaviour.
 */
package live.rtc;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum FrameSource {
    PHYSICAL_FIRST_FRAME,
    DECODING,
    REBIND_GUARD,
    SYNTHESIZED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
