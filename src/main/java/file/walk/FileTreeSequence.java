package file.walk;

import java.util.Iterator;

public final class FileTreeSequence implements j7.h_2 {
    // 0: file tree walk, 1: distinct items, 2 and 3: other sequences
    public final int kind;
    public final Object source;
    public final Object config;

    /**
     * Kind 0 needs a File source and a WalkDirection config; kind 1 needs a j7.f_2 source and a
     * G6.a_2 config.
     */
    public FileTreeSequence(int kind, Object source, Object config) {
        this.kind = kind;
        this.source = source;
        this.config = config;
    }

    /**
     * This constructor always gives kind 2 and keeps the predicate as config.
     */
    public FileTreeSequence(j7.h_2 source, a7.l_2 predicate) {
        this.kind = 2;
        this.source = source;
        this.config = (b7.i_2) predicate;
    }

    /**
     * This constructor always gives kind 3; input must not be null.
     */
    public FileTreeSequence(CharSequence input, k7.n_2 config) {
        this.kind = 3;
        b7.h_2.f(input, "input");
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
                    j7.f_2 source = (j7.f_2) this.source;
                    j7.e_2 items = new j7.e_2(source);
                    G6.a_2 selector = (G6.a_2) this.config;
                    return new FileTreeIterator(items, selector);
                }
            case 2:
                return new j7.m_2(this);
            default:
                return new k7.b_2(this);
        }
    }
}
