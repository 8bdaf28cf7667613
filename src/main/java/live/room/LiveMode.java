package live.room;

import app.codec.EnumEntriesUtils;

import kotlin.enums.EnumEntries;

public enum LiveMode {
   FEED,
   ROOM;

   /**
    * Built once from values(), in declaration order: FEED, then ROOM.
    */
   private static final EnumEntries entries = EnumEntriesUtils.entriesOf(values());
}
