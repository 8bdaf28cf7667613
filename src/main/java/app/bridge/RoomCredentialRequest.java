/*
 * Describes one attempt to obtain IM credentials for a room. It holds the intent ticket, the
 * credentials that came with the intent, the target room, a staleness check, and the session and
 * ImManager it belongs to. withIm copies a request with a different manager. The apply methods
 * either write credentials into the session's token store, taken from this request or from a
 * backend result, or check that the store already has a full set. markCredentialsReady sets
 * credentialsReady, the only field that changes after construction.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;
import app.chatroom.ImManager;
import kotlin.jvm.internal.Intrinsics;
import util.Outlines;

public final class RoomCredentialRequest {
    public final ImRoomIntentTicket ticket;
    public final String appKey;
    public final String userId;
    public final String token;
    public final int expireAt;
    public final String desiredRoomId;
    public final Function0 isStillCurrent;
    public final ImRuntimeSession session;
    public final ImManager im;

    /**
     * Of the references, only session and im may be null. expireAt is kept as an int and passed to
     * the token store unchanged.
     */
    public RoomCredentialRequest(ImRoomIntentTicket ticket, String appKey, String userId, String token, int expireAt, String desiredRoomId, Function0 isStillCurrent, ImRuntimeSession session, ImManager im) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(desiredRoomId, "desiredRoomId");
        Intrinsics.checkNotNullParameter(isStillCurrent, "isStillCurrent");
        this.ticket = ticket;
        this.appKey = appKey;
        this.userId = userId;
        this.token = token;
        this.expireAt = expireAt;
        this.desiredRoomId = desiredRoomId;
        this.isStillCurrent = isStillCurrent;
        this.session = session;
        this.im = im;
    }

    /**
     * Copies every field except im, which becomes imManager. credentialsReady is not carried over,
     * so the copy starts with it false.
     */
    public static RoomCredentialRequest withIm(RoomCredentialRequest request, ImManager imManager) {
        RoomCredentialRequest roomCredentialRequest;
        ImRoomIntentTicket ticket = request.ticket;
        String appKey = request.appKey;
        String userId = request.userId;
        String token = request.token;
        int expireAt = request.expireAt;
        String desiredRoomId = request.desiredRoomId;
        Function0 isStillCurrent = request.isStillCurrent;
        ImRuntimeSession session = request.session;
        // These checks repeat the constructor's. A request built through the constructor already
        // passes them.
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(desiredRoomId, "desiredRoomId");
        Intrinsics.checkNotNullParameter(isStillCurrent, "isStillCurrent");
        roomCredentialRequest = new RoomCredentialRequest(ticket, appKey, userId, token, expireAt, desiredRoomId, isStillCurrent, session, imManager);
        return roomCredentialRequest;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoomCredentialRequest)) {
            return false;
        }
        do {
            if (!Intrinsics.areEqual(this.ticket, ((RoomCredentialRequest)other).ticket)) break;
            if (!Intrinsics.areEqual(this.appKey, ((RoomCredentialRequest)other).appKey)) break;
            if (!Intrinsics.areEqual(this.userId, ((RoomCredentialRequest)other).userId)) break;
            if (!Intrinsics.areEqual(this.token, ((RoomCredentialRequest)other).token)) break;
            if (this.expireAt != ((RoomCredentialRequest)other).expireAt) break;
            if (!Intrinsics.areEqual(this.desiredRoomId, ((RoomCredentialRequest)other).desiredRoomId)) break;
            // isStillCurrent is compared through the function object's own equals, not by the
            // value it returns.
            if (!Intrinsics.areEqual(this.isStillCurrent, ((RoomCredentialRequest)other).isStillCurrent)) break;
            if (!Intrinsics.areEqual(this.session, ((RoomCredentialRequest)other).session)) break;
            if (!Intrinsics.areEqual(this.im, ((RoomCredentialRequest)other).im)) break;
            return true;
        } while (false);
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the fields with multiplier 31 through the Outlines helpers, in the order that
        // equals checks them. isStillCurrent and session are added next, and a null im adds 0.
        // credentialsReady takes part in neither hashCode nor equals.
        int hash = Outlines.mixString(Outlines.mixString(Outlines.mixString(this.ticket.hashCode() * 31, 31, this.appKey), 31, this.userId), 31, this.token);
        hash = Outlines.mixString(Outlines.mixInt(this.expireAt, hash, 31), 31, this.desiredRoomId);
        hash = (this.isStillCurrent.hashCode() + hash) * 31;
        hash = (this.session.hashCode() + hash) * 31;
        ImManager imManager = this.im;
        return hash + (imManager == null ? 0 : imManager.hashCode());
    }

    @Override
    public String toString() {
        ImRoomIntentTicket imRoomIntentTicket = this.ticket;
        String appKey = this.appKey;
        String userId = this.userId;
        String token = this.token;
        int expireAt = this.expireAt;
        String desiredRoomId = this.desiredRoomId;
        Function0 isStillCurrent = this.isStillCurrent;
        ImRuntimeSession imRuntimeSession = this.session;
        ImManager imManager = this.im;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("RoomCredentialRequest(ticket=");
        stringBuilder.append(imRoomIntentTicket);
        stringBuilder.append(", appKey=");
        stringBuilder.append(appKey);
        stringBuilder.append(", userId=");
        stringBuilder.append(userId);
        stringBuilder.append(", token=");
        stringBuilder.append(token);
        stringBuilder.append(", expireAt=");
        stringBuilder.append(expireAt);
        stringBuilder.append(", desiredRoomId=");
        stringBuilder.append(desiredRoomId);
        stringBuilder.append(", isStillCurrent=");
        stringBuilder.append(isStillCurrent);
        stringBuilder.append(", session=");
        stringBuilder.append(imRuntimeSession);
        stringBuilder.append(", im=");
        stringBuilder.append(imManager);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    /** Whether the intent this request was made for is still the caller's current one. */
    public boolean isStillCurrent() {
        // Runs the stored check on every call. Any result other than Boolean.TRUE counts as not
        // current, including null or a non-Boolean.
        return Boolean.TRUE.equals(this.isStillCurrent.invoke());
    }

    /** Stores the IM credentials that came with the room intent. */
    public boolean applyRoomToken() {
        // Passes expireAt, appKey, userId and token in that order to updateChatCredentials and
        // returns whatever that call reports.
        return this.session.tokenStore.updateChatCredentials(this.expireAt, this.appKey, this.userId, this.token);
    }

    /** True when the token store already holds a complete set of IM credentials. */
    public boolean applyStoredToken() {
        app.account.TokenStore store = this.session.tokenStore;
        // Only reads the store. appKey, userId and token must each be non-null and contain a
        // non-whitespace character, and the expiry is not examined.
        return !isBlank(store.agoraChatAppKey) && !isBlank(store.agoraChatUserId) && !isBlank(store.agoraChatToken);
    }

    /** Stores the IM credentials fetched from the backend. */
    public boolean applyFetchedToken(app.account.ImTokenResult result) {
        // Uses the same argument order as applyRoomToken, with every value taken from the fetched
        // result.
        return this.session.tokenStore.updateChatCredentials(result.expireAt, result.appKey, result.userId, result.token);
    }

    /** Records that this request's credentials step has run; the join may follow. */
    public boolean markCredentialsReady() {
        // Returns true unconditionally after setting the flag.
        this.credentialsReady = true;
        return true;
    }

    /**
     * Declared volatile so that a write made by markCredentialsReady on one thread is visible to
     * reads on other threads.
     */
    public volatile boolean credentialsReady;

    private static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings count as blank. trim strips characters up to
        // U+0020 from both ends.
        return value == null || value.trim().isEmpty();
    }
}
