/*
 * Forwards ListIterator calls, on top of WrappedIteratorBase, to an iterator over a WrappedList's
 * delegate. Each method calls ensureUpToDate first and then casts the stored iterator to
 * ListIterator, so that iterator must be a ListIterator. add also asks the parent list to refresh
 * its ancestors when the list was empty before the insert.
 */
package app.codec;

import java.util.List;
import java.util.ListIterator;

public final class WrappedListIterator extends WrappedIteratorBase implements ListIterator {
    public final WrappedList parentList;

    public WrappedListIterator(WrappedList parentList) {
        super(parentList);
        this.parentList = parentList;
    }

    @Override
    public void add(Object element) {
        // Read before the insert, because afterwards the list cannot be empty; only a change from
        // empty to non-empty triggers refreshAncestors.
        boolean wasEmpty = this.parentList.isEmpty();
        ensureUpToDate();
        ((ListIterator) this.iterator).add(element);
        if (wasEmpty) {
            this.parentList.refreshAncestors();
        }
    }

    @Override
    public boolean hasPrevious() {
        ensureUpToDate();
        return ((ListIterator) this.iterator).hasPrevious();
    }

    @Override
    public int nextIndex() {
        ensureUpToDate();
        return ((ListIterator) this.iterator).nextIndex();
    }

    @Override
    public Object previous() {
        ensureUpToDate();
        return ((ListIterator) this.iterator).previous();
    }

    @Override
    public int previousIndex() {
        ensureUpToDate();
        return ((ListIterator) this.iterator).previousIndex();
    }

    @Override
    public void set(Object element) {
        ensureUpToDate();
        ((ListIterator) this.iterator).set(element);
    }

    public WrappedListIterator(WrappedList parentList, int index) {
        // Hands the base class an iterator taken from the delegate list at index, so iteration
        // starts at that position.
        super(parentList, ((List) parentList.delegate).listIterator(index));
        this.parentList = parentList;
    }
}
