package file.walk;

import H1.v_2;

import java.io.File;

/**
 * Passes the parent, child and name unchanged to its superclass.
 */
public final class FileEntryPair extends v_2 {
    public FileEntryPair(File parent, File child, String name) {
        super(parent, child, name);
    }
}
