/*
 * Value object holding the counters and business room id in force when a room intent was issued.
 * Two tickets are equal only when all five fields match. A ticket taken earlier can therefore be
 * compared with a fresh one to tell whether any counter or the room id has moved. hashCode and
 * toString cover the same five fields.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import util.Outlines;

public final class ImRoomIntentTicket {
    public final long runtimeGeneration;
    public final long fenceVersion;
    public final long joinVersion;
    public final long credentialVersion;
    public final String businessRoomId;

    /**
     * businessRoomId must be non-null. The four counters are stored as given, with no range or
     * ordering check between them.
     */
    public ImRoomIntentTicket(long runtimeGeneration, long fenceVersion, long joinVersion, long credentialVersion, String businessRoomId) {
        Intrinsics.checkNotNullParameter(businessRoomId, "businessRoomId");
        this.runtimeGeneration = runtimeGeneration;
        this.fenceVersion = fenceVersion;
        this.joinVersion = joinVersion;
        this.credentialVersion = credentialVersion;
        this.businessRoomId = businessRoomId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImRoomIntentTicket)) {
            return false;
        }
        do {
            if (this.runtimeGeneration != ((ImRoomIntentTicket)other).runtimeGeneration) break;
            if (this.fenceVersion != ((ImRoomIntentTicket)other).fenceVersion) break;
            if (this.joinVersion != ((ImRoomIntentTicket)other).joinVersion) break;
            if (this.credentialVersion != ((ImRoomIntentTicket)other).credentialVersion) break;
            if (!Intrinsics.areEqual(this.businessRoomId, ((ImRoomIntentTicket)other).businessRoomId)) break;
            return true;
        } while (false);
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from runtimeGeneration times 31 and folds in each later counter through
        // Outlines.mixLong with multiplier 31. The room id hash is added last. Fields enter in the
        // same order that equals compares them.
        int n = Long.hashCode(this.runtimeGeneration) * 31;
        n = Outlines.mixLong(this.fenceVersion, n, 31);
        n = Outlines.mixLong(this.joinVersion, n, 31);
        n = Outlines.mixLong(this.credentialVersion, n, 31);
        return this.businessRoomId.hashCode() + n;
    }

    @Override
    public String toString() {
        long runtimeGeneration = this.runtimeGeneration;
        long fenceVersion = this.fenceVersion;
        long joinVersion = this.joinVersion;
        long credentialVersion = this.credentialVersion;
        String businessRoomId = this.businessRoomId;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ImRoomIntentTicket(runtimeGeneration=");
        stringBuilder.append(runtimeGeneration);
        stringBuilder.append(", fenceVersion=");
        stringBuilder.append(fenceVersion);
        stringBuilder.append(", joinVersion=");
        stringBuilder.append(joinVersion);
        stringBuilder.append(", credentialVersion=");
        stringBuilder.append(credentialVersion);
        stringBuilder.append(", businessRoomId=");
        return Outlines.appendAndClose(stringBuilder, businessRoomId, ')');
    }

    // Names SdkRuntime reads these counters under.
    public long getDesiredRuntimeBuild() { return joinVersion; }

    /**
     * Returns credentialVersion under the route-attempt name, just as getDesiredRuntimeBuild above
     * returns joinVersion.
     */
    public long getRouteAttempt() { return credentialVersion; }
}
