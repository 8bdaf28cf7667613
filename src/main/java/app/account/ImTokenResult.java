/*
 * Immutable value for a chat token lookup: whether the account exists, plus the app key, user id,
 * token and an int expiry. The constructor takes expireAt, appKey, userId and token in the order
 * TokenStore.updateChatCredentials uses, with exists last.
 */
package app.account;

import kotlin.jvm.internal.Intrinsics;
import util.Outlines;

public final class ImTokenResult {
    public final boolean exists;
    public final String appKey;
    public final String userId;
    public final String token;
    public final int expireAt;

    /**
     * Only appKey is rejected when null; userId and token may be null. equals compares them with
     * Intrinsics.areEqual, and toString prints them as "null".
     */
    public ImTokenResult(int expireAt, String appKey, String userId, String token, boolean exists) {
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        this.exists = exists;
        this.appKey = appKey;
        this.userId = userId;
        this.token = token;
        this.expireAt = expireAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImTokenResult)) return false;
        ImTokenResult o = (ImTokenResult) other;
        if (exists != o.exists) return false;
        if (!Intrinsics.areEqual(appKey, o.appKey)) return false;
        if (!Intrinsics.areEqual(userId, o.userId)) return false;
        if (!Intrinsics.areEqual(token, o.token)) return false;
        if (expireAt != o.expireAt) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds exists, appKey, userId and token through Outlines.mixString with factor 31, then
        // adds expireAt's hash. It uses the same five fields as equals, so equal results hash
        // equally.
        int h = Outlines.mixString(Outlines.mixString(Outlines.mixString(Boolean.hashCode(exists) * 31, 31, appKey), 31, userId), 31, token);
        return Integer.hashCode(expireAt) + h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ImTokenResult(exists=");
        sb.append(exists);
        sb.append(", appKey=");
        sb.append(appKey);
        sb.append(", userId=");
        sb.append(userId);
        sb.append(", token=");
        sb.append(token);
        sb.append(", expireAt=");
        return Outlines.appendAndClose(sb, expireAt, ')');
    }

    // Names SdkRuntime reads these fields under.
    public boolean getAccountExists() { return exists; }

    /** The token's expiry, the first argument of TokenStore.updateChatCredentials. */
    public int getAccountId() { return expireAt; }
}
