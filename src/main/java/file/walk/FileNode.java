/*
 * Walk node for a plain file: returns the file once, then null, so the iterator pops it.
 */
package file.walk;

import java.io.File;

public final class FileNode extends WalkNode {
    public boolean visited;

    @Override
    public final File nextFile() {
        if (visited) {
            return null;
        }
        visited = true;
        return file;
    }

    public FileNode(File file) {
        super(file);
    }
}
