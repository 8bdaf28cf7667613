/*
 * Yields a directory's entries before the directory itself. The first call lists the directory,
 * each later call returns the next entry, then the directory once, then null.
 */
package file.walk;

import java.io.File;

public final class BottomUpDirNode extends DirNode {
    public boolean rootReturned;
    public File[] children;
    public int childIndex;
    public boolean listFailed;

    // Children first, then the directory itself
    @Override
    public final File nextFile() {
        boolean listFailed = this.listFailed;
        File file = this.file;
        // If listFiles returns null, listFailed stops further listing and only the directory
        // itself is returned.
        if (!listFailed && children == null && (children = file.listFiles()) == null) {
            this.listFailed = true;
        }
        File[] children1 = children;
        if (children1 != null && childIndex < children1.length) {
            kotlin.jvm.internal.Intrinsics.checkNotNull(children1);
            return children1[childIndex++];
        }
        if (!rootReturned) {
            rootReturned = true;
            return file;
        }
        return null;
    }

    public BottomUpDirNode(File file) {
        super(file);
    }
}
