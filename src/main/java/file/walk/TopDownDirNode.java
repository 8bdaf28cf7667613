/*
 * Yields the directory first, then its entries one per call, then null. It lists the directory
 * only after the directory itself has been returned.
 */
package file.walk;

import java.io.File;

public final class TopDownDirNode extends DirNode {
    public boolean rootReturned;
    public File[] children;
    public int childIndex;

    // The directory itself first, then its children
    @Override
    public final File nextFile() {
        boolean rootReturned = this.rootReturned;
        File file = this.file;
        if (!rootReturned) {
            this.rootReturned = true;
            return file;
        }
        File[] children = this.children;
        // All entries have been handed out.
        if (children != null && childIndex >= children.length) {
            return null;
        }
        if (children == null) {
            // A null result from listFiles, or an empty listing, ends the node after only the
            // directory was returned.
            File[] files = file.listFiles();
            this.children = files;
            if (files == null || files.length == 0) {
                return null;
            }
        }
        File[] children1 = this.children;
        kotlin.jvm.internal.Intrinsics.checkNotNull(children1);
        return children1[childIndex++];
    }

    public TopDownDirNode(File file) {
        super(file);
    }
}
