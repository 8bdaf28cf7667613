/*
 * Names the two gift animation formats, SVGA and VAP.
 */
package app.gift;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnimType
{
    SVGA,
    VAP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    AnimType() {}
}
