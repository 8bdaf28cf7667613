package file.walk;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.Pair;
import kotlin.ranges.IntRange;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class FileTreeSequence implements Sequence {
    // 0: file tree walk, 1: distinct items, 2 and 3: other sequences
    public final int kind;
    public final Object source;
    public final Object config;
    // Kind 0 descends no deeper than this many directory levels below the root.
    public int maxDepth = Integer.MAX_VALUE;

    /**
     * Kind 0 needs a File source and a WalkDirection config; kind 1 needs a Sequence source and a
     * Function1 config.
     */
    public FileTreeSequence(int kind, Object source, Object config) {
        this.kind = kind;
        this.source = source;
        this.config = config;
    }

    /**
     * This constructor always gives kind 2 and keeps the predicate as config.
     */
    public FileTreeSequence(Sequence source, Function1 predicate) {
        this.kind = 2;
        this.source = source;
        this.config = predicate;
    }

    /**
     * This constructor always gives kind 3; input must not be null.
     */
    public FileTreeSequence(CharSequence input, Function2 config) {
        this.kind = 3;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(input, "input");
        this.source = input;
        this.config = config;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return new FileTreeIterator(this);
            case 1:
                {
                    Sequence source = (Sequence) this.source;
                    Iterator items = source.iterator();
                    Function1 selector = (Function1) this.config;
                    return new FileTreeIterator(items, selector);
                }
            case 2:
                return SequencesKt.filter((Sequence) source, (Function1) config).iterator();
            default:
                return delimitedRanges();
        }
    }

    // Kind 3: the ranges of input between the matches that config (input, fromIndex) -> Pair(index,
    // length) finds, as kotlin's DelimitedRangesSequence gives them (that class is private to the
    // stdlib).
    private Iterator delimitedRanges() {
        CharSequence input = (CharSequence) this.source;
        ArrayList<IntRange> ranges = new ArrayList<>();
        int start = 0;
        int searchIndex = 0;
        while (true) {
            Pair match = searchIndex <= input.length() ? (Pair) ((Function2) this.config).invoke(input, searchIndex) : null;
            if (match == null) {
                ranges.add(new IntRange(start, input.length() - 1));
                return ranges.iterator();
            }
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            ranges.add(new IntRange(start, index - 1));
            start = index + length;
            searchIndex = start + (length == 0 ? 1 : 0);
        }
    }
}
