/*
 * The coordinator's two modes: FEED after exiting a room, ROOM inside one.
 */
package live.room;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum LiveMode {
   FEED,
   ROOM;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
