/*
 * Immutable record of a recovered login: access and refresh tokens, their lifetime, Agora app and
 * chat credentials, user id, raw user JSON and nickname. TokenStore.saveRecoveredLogin writes
 * every field to preferences and to its own fields, turning the relative lifetime into an absolute
 * expiry. equals, hashCode and toString all cover all eleven fields.
 */
package app.account;

import kotlin.jvm.internal.Intrinsics;
import util.Outlines;
import app.dispatch2.Diagnostics;

public final class RecoveredLogin {
    public final String accessToken;
    public final String refreshToken;
    /**
     * Holds a relative lifetime in seconds, not a timestamp. saveRecoveredLogin adds it to the
     * current time, so 3600 yields an expiry one hour after the save.
     */
    public final int expiresInSeconds;
    public final String agoraAppId;
    public final String agoraChatAppKey;
    public final String agoraChatUserId;
    public final String agoraChatToken;
    /**
     * Copied unchanged into TokenStore.agoraChatTokenExpireAt, unlike expiresInSeconds, which is
     * converted to milliseconds.
     */
    public final int agoraChatTokenExpireAt;
    public final String userId;
    /**
     * Kept as one string; nothing shown here parses it.
     */
    public final String userJson;
    public final String nickname;

    public RecoveredLogin(String accessToken, String refreshToken, int expiresInSeconds, String agoraAppId, String agoraChatAppKey, String agoraChatUserId, String agoraChatToken, int agoraChatTokenExpireAt, String userId, String userJson, String nickname) {
        // nickname is the only argument rejected when null; every other reference field may be
        // null. equals compares such fields with Intrinsics.areEqual, which treats two nulls as
        // equal.
        Intrinsics.checkNotNullParameter(nickname, "nickname");
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresInSeconds = expiresInSeconds;
        this.agoraAppId = agoraAppId;
        this.agoraChatAppKey = agoraChatAppKey;
        this.agoraChatUserId = agoraChatUserId;
        this.agoraChatToken = agoraChatToken;
        this.agoraChatTokenExpireAt = agoraChatTokenExpireAt;
        this.userId = userId;
        this.userJson = userJson;
        this.nickname = nickname;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RecoveredLogin)) return false;
        RecoveredLogin o = (RecoveredLogin) other;
        if (!Intrinsics.areEqual(accessToken, o.accessToken)) return false;
        if (!Intrinsics.areEqual(refreshToken, o.refreshToken)) return false;
        if (expiresInSeconds != o.expiresInSeconds) return false;
        if (!Intrinsics.areEqual(agoraAppId, o.agoraAppId)) return false;
        if (!Intrinsics.areEqual(agoraChatAppKey, o.agoraChatAppKey)) return false;
        if (!Intrinsics.areEqual(agoraChatUserId, o.agoraChatUserId)) return false;
        if (!Intrinsics.areEqual(agoraChatToken, o.agoraChatToken)) return false;
        if (agoraChatTokenExpireAt != o.agoraChatTokenExpireAt) return false;
        if (!Intrinsics.areEqual(userId, o.userId)) return false;
        if (!Intrinsics.areEqual(userJson, o.userJson)) return false;
        if (!Intrinsics.areEqual(nickname, o.nickname)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // nickname is dereferenced directly here; the constructor requires it to be non-null.
        // A null accessToken hashes as 0.
        int h = Outlines.mixString((accessToken == null ? 0 : accessToken.hashCode()) * 31, 31, refreshToken);
        // The two int fields enter through Outlines.mixInt at their own positions. This keeps the
        // fold in constructor order, over the same fields that equals compares.
        h = Outlines.mixString(Outlines.mixString(Outlines.mixString(Outlines.mixString(Outlines.mixInt(expiresInSeconds, h, 31), 31, agoraAppId), 31, agoraChatAppKey), 31, agoraChatUserId), 31, agoraChatToken);
        h = Outlines.mixString(Outlines.mixString(Outlines.mixInt(agoraChatTokenExpireAt, h, 31), 31, userId), 31, userJson);
        return nickname.hashCode() + h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RecoveredLogin(accessToken=");
        sb.append(accessToken);
        sb.append(", refreshToken=");
        sb.append(refreshToken);
        sb.append(", expiresInSeconds=");
        sb.append(expiresInSeconds);
        sb.append(", agoraAppId=");
        sb.append(agoraAppId);
        sb.append(", agoraChatAppKey=");
        sb.append(agoraChatAppKey);
        sb.append(", agoraChatUserId=");
        sb.append(agoraChatUserId);
        sb.append(", agoraChatToken=");
        sb.append(agoraChatToken);
        sb.append(", agoraChatTokenExpireAt=");
        sb.append(agoraChatTokenExpireAt);
        sb.append(", userId=");
        sb.append(userId);
        sb.append(", userJson=");
        sb.append(userJson);
        sb.append(", nickname=");
        // Diagnostics.finish receives the builder, the nickname and the closing parenthesis. The
        // text before it contains both auth tokens and the chat token as held.
        return Diagnostics.finish(sb, nickname, ')');
    }
}
