/*
 * Whether a directory is yielded before its contents or after them.
 */
package file.walk;

import kotlin.enums.EnumEntriesKt;

public enum WalkDirection {
    TOP_DOWN,
    BOTTOM_UP;

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    WalkDirection() {
    }
}
