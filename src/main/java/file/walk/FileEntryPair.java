/*
 * A kotlin FileSystemException whose arguments become its file, other file and reason.
 */
package file.walk;

import kotlin.io.FileSystemException;

import java.io.File;

public final class FileEntryPair extends FileSystemException {
    public FileEntryPair(File parent, File child, String name) {
        super(parent, child, name);
    }
}
