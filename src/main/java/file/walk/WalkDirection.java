package file.walk;

import Y3.A5_2;

/**
 * Chooses whether a directory is returned before or after its contents.
 */
public enum WalkDirection {
    TOP_DOWN,
    BOTTOM_UP;

    private static final U6.a_2 ENTRIES = A5_2.a(values());

    WalkDirection() {
    }
}
