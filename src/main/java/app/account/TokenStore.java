/*
 * Keeps the current login's tokens and Agora chat credentials in volatile fields and writes them
 * to a SharedPreferences file chosen once in the constructor. saveRecoveredLogin commits a whole
 * recovered login to disk before copying it into memory. updateChatCredentials replaces only the
 * chat fields in memory and then writes them asynchronously. hasAccessToken and needsRefresh read
 * the in-memory token and expiry, and clear resets memory only, leaving stored values in place.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TokenStore {
    public volatile String accessToken;
    public volatile String refreshToken;
    /**
     * Absolute expiry in epoch milliseconds; 0 means unknown and makes needsRefresh return true.
     */
    public volatile long expiresAtMs;
    public volatile String agoraAppId;
    public volatile String agoraChatAppKey;
    public volatile String agoraChatUserId;
    public volatile String agoraChatToken;
    public volatile int agoraChatTokenExpireAt;
    public volatile String loginNickname;
    public volatile boolean recovered;
    public volatile String recoveredUserId;
    public volatile String recoveredUserJson;
    public final SharedPreferences preferences;

    /**
     * Any exception while building the master key or opening the encrypted file falls back to the
     * plain file live_sdk_token_store in private mode 0. Values written to one file are not
     * visible through the other, so a store that lands on the other file sees none of them.
     */
    public TokenStore(Context context) {
        SharedPreferences prefs;
        Context appCtx = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
        try {
            MasterKey.Builder keyBuilder = new MasterKey.Builder(appCtx);
            keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            prefs = EncryptedSharedPreferences.create(
                    appCtx,
                    SECURE_FILE_NAME,
                    keyBuilder.build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            prefs = appCtx.getSharedPreferences("live_sdk_token_store", 0);
            Intrinsics.checkNotNull(prefs);
        }
        this.preferences = prefs;
        // These string fields start as "" rather than null, while accessToken and refreshToken
        // start as null.
        this.agoraAppId = "";
        this.agoraChatAppKey = "";
        this.agoraChatUserId = "";
        this.agoraChatToken = "";
        this.loginNickname = "";
        this.recoveredUserId = "";
        this.recoveredUserJson = "";
    }

    /**
     * Only the in-memory fields are reset; the preferences keep their saved values until
     * overwritten.
     */
    public final void clear() {
        this.accessToken = null;
        this.refreshToken = null;
        this.expiresAtMs = 0;
        this.agoraAppId = "";
        this.agoraChatAppKey = "";
        this.agoraChatUserId = "";
        this.agoraChatToken = "";
        this.agoraChatTokenExpireAt = 0;
        this.loginNickname = "";
        this.recoveredUserId = "";
        this.recoveredUserJson = "";
        this.recovered = false;
    }

    public final boolean hasAccessToken() {
        String token = this.accessToken;
        return (token == null || StringsKt.isBlank(token)) ? false : true;
    }

    public final boolean needsRefresh() {
        // A refresh is due with no usable token, with no known expiry, or within the last minute
        // before expiry. For expiresAtMs 1,000,000 the result is false at 940,000 and true from
        // 940,001 on.
        return !this.hasAccessToken()
                || this.expiresAtMs <= 0
                || System.currentTimeMillis() > this.expiresAtMs - 60000;
    }

    public final void saveRecoveredLogin(RecoveredLogin recovered, String appId, String hostUid) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(hostUid, "hostUid");
        // Both ids are checked before anything is written. A blank one throws
        // IllegalArgumentException and leaves the file and the fields unchanged.
        boolean valid = !StringsKt.isBlank(appId) && !StringsKt.isBlank(hostUid);
        if (!valid) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The cast to long before multiplying avoids int overflow: 3,000,000 seconds times 1000
        // exceeds the int range but fits in a long.
        long expiresAtMs = System.currentTimeMillis() + ((long) recovered.expiresInSeconds) * 1000L;
        // commit writes synchronously and reports success. appId and hostUid are stored only in
        // preferences and have no field here.
        boolean ok = this.preferences
                .edit()
                .putString("auth.access_token", recovered.accessToken)
                .putString("auth.refresh_token", recovered.refreshToken)
                .putInt("auth.expires_in", recovered.expiresInSeconds)
                .putLong("auth.expires_at_ms", expiresAtMs)
                .putString("agora.app_id", recovered.agoraAppId)
                .putString("agora.chat_app_key", recovered.agoraChatAppKey)
                .putString("agora.chat_user_id", recovered.agoraChatUserId)
                .putString("agora.chat_token", recovered.agoraChatToken)
                .putInt("agora.chat_token_expire_at", recovered.agoraChatTokenExpireAt)
                .putString("auth.login_nickname", recovered.nickname)
                .putString("auth.recovered_user_id", recovered.userId)
                .putString("auth.recovered_user_json", recovered.userJson)
                .putString("auth.recovered_app_id", appId)
                .putString("auth.recovered_host_uid", hostUid)
                .putBoolean("auth.recovered_account", true)
                .commit();
        // On a failed commit, nothing in memory has changed yet, because the fields are assigned
        // only after this check.
        if (!ok) {
            throw new IllegalStateException("failed to persist recovered account");
        }
        this.accessToken = recovered.accessToken;
        this.refreshToken = recovered.refreshToken;
        this.expiresAtMs = expiresAtMs;
        this.agoraAppId = recovered.agoraAppId;
        this.agoraChatAppKey = recovered.agoraChatAppKey;
        this.agoraChatUserId = recovered.agoraChatUserId;
        this.agoraChatToken = recovered.agoraChatToken;
        this.agoraChatTokenExpireAt = recovered.agoraChatTokenExpireAt;
        this.loginNickname = recovered.nickname;
        this.recoveredUserId = recovered.userId;
        this.recoveredUserJson = recovered.userJson;
        this.recovered = true;
    }

    public final boolean updateChatCredentials(int expireAt, String appKey, String userId, String token) {
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(token, "token");
        // A blank appKey or userId falls back to the value already held, so a caller may update
        // only the token. For example, appKey "" with a stored "k1" keeps "k1".
        if (StringsKt.isBlank(appKey)) {
            appKey = this.agoraChatAppKey;
        }
        if (StringsKt.isBlank(userId)) {
            userId = this.agoraChatUserId;
        }
        boolean anyBlank = StringsKt.isBlank(appKey)
                || StringsKt.isBlank(userId)
                || StringsKt.isBlank(token);
        // The token has no fallback. If it or either id is still blank, false is returned with
        // memory and preferences untouched.
        if (anyBlank) {
            return false;
        }
        this.agoraChatAppKey = appKey;
        this.agoraChatUserId = userId;
        this.agoraChatToken = token;
        this.agoraChatTokenExpireAt = expireAt;
        // apply writes asynchronously and reports no failure. A true result therefore means the
        // fields changed, not that the file write finished.
        this.preferences
                .edit()
                .putString("agora.chat_app_key", this.agoraChatAppKey)
                .putString("agora.chat_user_id", this.agoraChatUserId)
                .putString("agora.chat_token", this.agoraChatToken)
                .putInt("agora.chat_token_expire_at", this.agoraChatTokenExpireAt)
                .apply();
        return true;
    }

    /** The encrypted preferences file (the plain fallback is live_sdk_token_store). */
    private static final String SECURE_FILE_NAME = "live_sdk_secure_token_store";

    // Names the Kotlin runtime code reads these fields under (as properties).
    public SharedPreferences getPrefs() { return preferences; }
    /**
     * getChatAppKey and getAppKey read the same field, as do the user id and token pairs below.
     * The setters change memory only and write nothing to preferences.
     */
    public String getChatAppKey() { return agoraChatAppKey; }
    public void setChatAppKey(String value) { agoraChatAppKey = value; }
    public String getChatUserId() { return agoraChatUserId; }
    public void setChatUserId(String value) { agoraChatUserId = value; }
    public String getChatToken() { return agoraChatToken; }
    public void setChatToken(String value) { agoraChatToken = value; }
    public int getChatTokenExpireAt() { return agoraChatTokenExpireAt; }
    public void setChatTokenExpireAt(int value) { agoraChatTokenExpireAt = value; }
    public String getAppKey() { return agoraChatAppKey; }
    public String getUserId() { return agoraChatUserId; }
    public String getToken() { return agoraChatToken; }
    /** The chat (Agora) user id, which is the account id the call API keys on. */
    public String getAccountId() { return agoraChatUserId; }

    /** Waits until the preferences file has been read, so the reads that follow see stored values. */
    public final void ensureLoaded() {
        preferences.getAll();
    }

    /** Same as {@link #updateChatCredentials}. */
    public final boolean save(int expireAt, String appKey, String userId, String token) {
        return updateChatCredentials(expireAt, appKey, userId, token);
    }
}
