/*
 * Value pairing a list of origin strings with a snapshot version; the no-argument constructor
 * gives version 0 and an empty list. equals, hashCode and toString cover both fields.
 */
package app.domains;

import util.Outlines;

import java.util.List;

public final class PoolEndpointState {
    public final List<String> origins;
    public final long snapshotVersion;

    public PoolEndpointState() {
        this(0L, kotlin.collections.EmptyList.INSTANCE);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PoolEndpointState)) {
            return false;
        }
        PoolEndpointState poolEndpointState = (PoolEndpointState) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.origins, poolEndpointState.origins)) {
            return false;
        }
        return this.snapshotVersion == poolEndpointState.snapshotVersion;
    }

    @Override
    public final int hashCode() {
        // Example: the default instance hashes to 0 + 1 * 31 = 31, since an empty list's hash is 1
        // and version 0 hashes to 0.
        return Long.hashCode(this.snapshotVersion) + (this.origins.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PoolEndpointState(origins=");
        sb.append(this.origins);
        sb.append(", snapshotVersion=");
        return Outlines.appendAndClose(sb, this.snapshotVersion, ')');
    }

    /**
     * Takes the version before the list, the reverse of the order toString prints them.
     */
    public PoolEndpointState(long snapshotVersion, List origins) {
        this.origins = origins;
        this.snapshotVersion = snapshotVersion;
    }
}
