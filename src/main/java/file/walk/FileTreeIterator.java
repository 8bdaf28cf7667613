/*
 * Lazy iterator with two modes, chosen by the constructor. Mode 0 walks a file tree: stack holds
 * one WalkNode per open directory level, and computeNext asks the top node for its next file, pops
 * spent nodes and pushes a node for each subdirectory within maxDepth. Mode 1 passes on items from
 * another iterator and drops any already seen, using the HashSet kept in source. hasNext and next
 * share state and nextItem, and computeNext runs only when no item is buffered.
 */
package file.walk;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FileTreeIterator implements Iterator, kotlin.jvm.internal.markers.KMappedMarker {
    public Object nextItem;
    public final int mode;
    public final Object source;
    public final Object stack;
    // 0: not computed, 1: ready, 2: done, 3: failed
    public int state;

    /**
     * Mode 0: source is the sequence, read later for config and maxDepth, and the stack starts
     * with one node for the root.
     */
    public FileTreeIterator(FileTreeSequence sequence) {
        this.mode = 0;
        this.source = sequence;
        this.stack = new ArrayDeque<>();
        File root = (File) sequence.source;
        // A root that is neither a directory nor a file, such as a missing path, starts in state
        // 2, so hasNext is false at once.
        if (root.isDirectory()) {
            ((ArrayDeque) stack).push(newNode(root));
        } else if (root.isFile()) {
            ((ArrayDeque) stack).push(new FileNode(root));
        } else {
            this.state = 2;
        }
    }

    /**
     * Mode 1: stack holds the source iterator and source holds the set of items already returned.
     */
    public FileTreeIterator(Iterator stack, kotlin.jvm.functions.Function1 filter) {
        this.mode = 1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stack, "source");
        this.stack = stack;
        this.source = new HashSet<>();
    }

    public final void computeNext() {
        switch (this.mode) {
            case 0:
                {
                    ArrayDeque stack = (ArrayDeque) this.stack;
                    File file;
                    while (true) {
                        // The top node is the deepest open level; an empty stack ends the walk.
                        WalkNode walkNode = (WalkNode) stack.peek();
                        if (walkNode == null) {
                            file = null;
                            break;
                        }
                        file = walkNode.nextFile();
                        if (file == null) {
                            // The node is spent, so pop it and ask its parent for the next file.
                            stack.pop();
                            continue;
                        }
                        // The file is returned unless it is a subdirectory to enter. A node's own
                        // directory, plain files and directories at the depth limit are returned
                        // as they are. Example: with maxDepth 1 the root's node makes the stack
                        // size 1, so its child directories are returned but not entered.
                        if (file.equals(walkNode.file) || !file.isDirectory() || stack.size() >= ((FileTreeSequence) this.source).maxDepth) {
                            break;
                        }
                        // The loop continues on the new node. For a top-down node its first file
                        // is the subdirectory itself, which the equals test then returns.
                        stack.push(newNode(file));
                    }
                    if (file != null) {
                        this.nextItem = file;
                        this.state = 1;
                    } else {
                        this.state = 2;
                    }
                    return;
                }
            default:
                {
                    Iterator iterator = (Iterator) this.stack;
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        // HashSet.add returns false for an item already seen, so such an item is
                        // skipped; equality follows the items' equals and hashCode.
                        if (((HashSet) this.source).add(next)) {
                            this.nextItem = next;
                            this.state = 1;
                            return;
                        }
                    }
                    this.state = 2;
                    return;
                }
        }
    }

    /**
     * Picks the node class from the sequence's config, which mode 0 needs to be a WalkDirection.
     */
    public DirNode newNode(File root) {
        WalkDirection direction = (WalkDirection) ((FileTreeSequence) this.source).config;
        switch (direction) {
            case TOP_DOWN:
                return new TopDownDirNode(root);
            case BOTTOM_UP:
                return new BottomUpDirNode(root);
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    @Override
    public final boolean hasNext() {
        int i = this.state;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    return false;
                }
                throw new IllegalArgumentException("hasNext called when the iterator is in the FAILED state.");
            }
            return true;
        }
        // State is set to 3 before computing, so if computeNext throws, the iterator stays failed
        // and a later hasNext throws.
        this.state = 3;
        computeNext();
        return this.state == 1;
    }

    @Override
    public final Object next() {
        int i = this.state;
        if (i == 1) {
            // Reset to 0 so the following call computes a fresh item.
            this.state = 0;
            return this.nextItem;
        }
        if (i == 2) {
            throw new NoSuchElementException();
        }
        // next without a prior hasNext computes the item itself.
        this.state = 3;
        computeNext();
        if (this.state == 1) {
            this.state = 0;
            return this.nextItem;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
