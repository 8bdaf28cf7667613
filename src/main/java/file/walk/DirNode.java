/*
 * Base for directory nodes; FileTreeIterator.newNode returns one of its subclasses.
 */
package file.walk;

import java.io.File;

public abstract class DirNode extends WalkNode {
    public DirNode(File file) {
        super(file);
    }
}
