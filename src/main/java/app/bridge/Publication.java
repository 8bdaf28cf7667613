/*
 * Immutable result of publishing an owner: whether this call published it, whether a home connect
 * was pending, and any room request recorded before publication. equals and hashCode cover all
 * three fields. roomRequest is stored as Object, and getRequest casts it back to RoomRequest.
 */
package app.bridge;

/**
 * 發布結果：是否接受、首頁是否待處理與房間請求。
 */
public final class Publication {
    public final boolean accepted;
    public final boolean homePending;
    public final Object roomRequest;

    public Publication(boolean accepted, boolean homePending, RoomRequest roomRequest) {
        this.accepted = accepted;
        this.homePending = homePending;
        this.roomRequest = roomRequest;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Publication) {
                Publication publication = (Publication) obj;
                // Both booleans are compared directly and the request through null-tolerant
                // areEqual.
                if (this.accepted == publication.accepted
                        && this.homePending == publication.homePending
                        && kotlin.jvm.internal.Intrinsics.areEqual(this.roomRequest, publication.roomRequest)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCodeC = util.Outlines.mixBoolean(Boolean.hashCode(this.accepted) * 31, 31, this.homePending);
        Object obj = this.roomRequest;
        // A null request adds 0.
        return hashCodeC + (obj == null ? 0 : obj.hashCode());
    }

    @Override
    public final String toString() {
        return "Publication(accepted=" + this.accepted + ", homePending=" + this.homePending + ", roomRequest=" + this.roomRequest + ")";
    }

    /** Whether this call published the owner (read by SdkRuntime as {@code changed}). */
    public final boolean getChanged() {
        // Same flag as accepted, under the name callers read.
        return this.accepted;
    }

    /** Whether a connect was requested before the owner was published. */
    public final boolean getStart() {
        // Same flag as homePending.
        return this.homePending;
    }

    /** The desired room recorded before the owner was published, if any. */
    public final RoomRequest getRequest() {
        return (RoomRequest) this.roomRequest;
    }
}
