/*
 * Builds a small directory tree in a temporary folder and walks it with FileTreeSequence in both
 * directions. Each yielded File becomes a path relative to the root with '/' separators, and the
 * root itself becomes "". Tests check the set of entries, the order of a directory against its
 * contents and the maxDepth limit. They also cover a filtering sequence wrapped around a walk and
 * a root that does not exist.
 */
package file.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.functions.Function1;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTreeWalkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;

    // root/{a.txt, sub/{b.txt, deep/c.txt}}
    @Before
    public void tree() throws IOException {
        root = tmp.newFolder("root");
        new File(root, "a.txt").createNewFile();
        File deep = new File(root, "sub/deep");
        // mkdirs creates sub and deep together; the assert stops the test if the tree cannot be
        // built.
        assertTrue(deep.mkdirs());
        new File(root, "sub/b.txt").createNewFile();
        new File(deep, "c.txt").createNewFile();
    }

    private static List<String> names(Iterator<?> it, File root) {
        List<String> out = new ArrayList<>();
        while (it.hasNext()) {
            File f = (File) it.next();
            // Relativizing the root against itself gives an empty path, so the root appears as "".
            out.add(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
        }
        return out;
    }

    private FileTreeSequence walk(WalkDirection direction, int maxDepth) {
        FileTreeSequence walk = new FileTreeSequence(0, root, direction);
        // maxDepth is a public field set after construction and before iterator() is called.
        walk.maxDepth = maxDepth;
        return walk;
    }

    @Test
    public void topDownGivesEachDirectoryBeforeItsEntriesAndStopsAtTheDepthLimit() {
        List<String> all = names(walk(WalkDirection.TOP_DOWN, Integer.MAX_VALUE).iterator(), root);
        // Compared as sets so sibling order is not assumed; only parent-before-child order is
        // asserted below.
        assertEquals(new HashSet<>(Arrays.asList("", "a.txt", "sub", "sub/b.txt", "sub/deep", "sub/deep/c.txt")), new HashSet<>(all));
        assertEquals(0, all.indexOf(""));
        assertTrue(all.indexOf("sub") < all.indexOf("sub/deep"));
        assertTrue(all.indexOf("sub/deep") < all.indexOf("sub/deep/c.txt"));

        // Depth 2: root and sub are listed, deep is returned but not entered.
        List<String> limited = names(walk(WalkDirection.TOP_DOWN, 2).iterator(), root);
        // With maxDepth 2, the five entries at depths 0 to 2 are returned and c.txt, at depth 3,
        // is not.
        assertEquals(new HashSet<>(Arrays.asList("", "a.txt", "sub", "sub/b.txt", "sub/deep")), new HashSet<>(limited));
        assertEquals(5, limited.size());
    }

    @Test
    public void bottomUpGivesEntriesBeforeTheirDirectory() {
        List<String> all = names(walk(WalkDirection.BOTTOM_UP, Integer.MAX_VALUE).iterator(), root);
        assertEquals(6, all.size());
        assertEquals("", all.get(all.size() - 1));
        assertTrue(all.indexOf("sub/deep/c.txt") < all.indexOf("sub/deep"));
        assertTrue(all.indexOf("sub/deep") < all.indexOf("sub"));

        // With maxDepth 1, bottom-up yields a.txt and sub from the root's listing, then the root
        // itself last, at index 2.
        List<String> limited = names(walk(WalkDirection.BOTTOM_UP, 1).iterator(), root);
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub", "")), new HashSet<>(limited));
        assertEquals("", limited.get(2));
    }

    @Test
    public void filterKeepsOnlyMatchingFiles() {
        Function1<Object, Boolean> textFiles = f -> ((File) f).getName().endsWith(".txt");
        // The two-argument constructor wraps an existing walk with a predicate; the directories
        // fail the ".txt" test, so only the three files remain.
        List<String> txt = names(new FileTreeSequence(walk(WalkDirection.TOP_DOWN, Integer.MAX_VALUE), textFiles).iterator(), root);
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub/b.txt", "sub/deep/c.txt")), new HashSet<>(txt));
        assertEquals(3, txt.size());
    }

    @Test
    public void missingRootGivesNothing() {
        // A root that does not exist yields nothing, not even the root itself.
        assertEquals(0, names(new FileTreeSequence(0, new File(root, "none"), WalkDirection.TOP_DOWN).iterator(), root).size());
    }
}
