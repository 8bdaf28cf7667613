/*
 * Marks a WrappedList as RandomAccess and adds nothing else; all four constructor arguments go
 * straight to WrappedList.
 */
package app.codec;

import java.util.List;
import java.util.RandomAccess;

public final class WrappedRandomAccessList extends WrappedList implements RandomAccess {
    public WrappedRandomAccessList(WrappedContainer faulty, Object parentKey, List delegateList, WrappedList parentList) {
        super(faulty, parentKey, delegateList, parentList);
    }
}
