/*
 * Base of the walk's stack entries: file is the node's own path.
 */
package file.walk;

import java.io.File;

public abstract class WalkNode {
    public final File file;

    public WalkNode(File file) {
        this.file = file;
    }

    public abstract File nextFile();
}
