package app.gift;

import app.codec.EnumEntriesUtils;
import app.entries.EntryList;

/**
 * The two animation formats; GiftAnimSwitchMaps gives each a switch index.
 */
public enum AnimType
{
    SVGA,
    VAP;

    private static final EntryList $ENTRIES = EnumEntriesUtils.entriesOf(values());

    AnimType() {}
}
