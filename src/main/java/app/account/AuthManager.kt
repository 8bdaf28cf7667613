/*
 * Manages the account's login session: it gets tokens by exchanging a login assertion from a
 * configured provider or by an HMAC-signed app-credential login, refreshes them with the stored
 * refresh token, and writes them to the TokenStore and its preferences. Two ScannerApiPlugin
 * clients read the session's current access token on each call: authApi uses the resource base URL
 * for auth endpoints, and gatewayApi uses the API base URL for gateway calls. Each request method
 * first calls ensureLoggedIn. After a 401 it takes the mutex, refreshes only if the token it used
 * is still current, and retries once. loginGeneration advances when a code login switches to a
 * recovered account, and requests capture it so that work for the old account stops or is
 * cancelled.
 */
package app.account

import app.bridge.BridgeAction
import app.bridge.DispatchLambda
import app.bridge.ImRoomTask
import app.bridge.ImSessionStarter
import app.bridge.StateUpdateAction
import app.codec.firstInt
import app.codec.firstString
import app.codec.parseLoginUser
import app.codec.resolveNickname
import version.VersionInfo as HttpClient
import app.live.capture.LoginAssertionException
import app.live.capture.WalletAmountParser
import app.logging.BridgeLogger
import app.scanner.RequestListener
import app.scanner.ScannerApiException
import app.scanner.ScannerApiPlugin
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The two URL providers are invoked whenever a client needs a base URL and whenever the session
 * payload is built, so a change takes effect on the next call. unauthorizedHandler,
 * configProviderSource, refreshCallback and retryPredicate are only passed through to both API
 * clients.
 */
class AuthManager(
    private val config: LiveConfig,
    private val session: TokenStore,
    private val apiBaseUrlProvider: ImSessionStarter,
    private val resourceBaseUrlProvider: ImSessionStarter,
    private val loginAction: suspend () -> Unit,
    unauthorizedHandler: ImSessionStarter,
    private val onLoginSucceeded: StateUpdateAction,
    private val onSessionCleanup: ImRoomTask,
    configProviderSource: ImSessionStarter,
    refreshCallback: DispatchLambda,
    retryPredicate: Function3<*, *, *, *>
) {
    /**
     * Serialises ensureLoggedIn, loginWithCode and the refresh step after a 401, so only one login
     * or refresh runs at a time. A kotlinx Mutex is not reentrant, so code that holds it calls
     * refreshSession directly and never ensureLoggedIn.
     */
    private val mutex = Mutex()

    // SHA-256 digests of login assertions already exchanged, used to reject replays.
    private val usedAssertions = java.util.LinkedHashSet<String>()

    /**
     * Client for the auth endpoints (login, refresh, assertion exchange, uploads, live-module
     * enter). It resolves its base URL from resourceBaseUrlProvider on each call and reads the
     * token from the session, so later requests see a refreshed token.
     */
    private val authApi = ScannerApiPlugin(
        apiBaseUrlProvider = { resourceBaseUrlProvider.invoke() },
        currentAccessToken = { session.accessToken },
        unauthorizedHandler = unauthorizedHandler,
        sdkVersion = { configProviderSource.invoke() },
        refreshCallback = refreshCallback,
        retryPredicate = retryPredicate
    )

    /**
     * Same settings as authApi but bound to apiBaseUrlProvider. It serves the gateway, chat
     * stream, IM token, wallet and code-login calls. Its sdkVersion is the provider itself rather
     * than a lambda around it.
     */
    private val gatewayApi = ScannerApiPlugin(
        apiBaseUrlProvider = { apiBaseUrlProvider.invoke() },
        currentAccessToken = { session.accessToken },
        unauthorizedHandler = unauthorizedHandler,
        sdkVersion = configProviderSource,
        refreshCallback = refreshCallback,
        retryPredicate = retryPredicate
    )

    /**
     * Incremented only in loginWithCode, under the mutex. Callers snapshot it before a request and
     * compare afterwards, and it is the last part of accountSessionId.
     */
    @JvmField @Volatile var loginGeneration = 0L
    /**
     * True only after ensureLoggedIn or loginWithCode ends with a usable token; it is reported in
     * the session payload.
     */
    @Volatile private var ready = false
    /**
     * Message of the latest login failure, or null after a successful login; uploadFile and
     * fetchWalletBalance reuse it as their exception text.
     */
    @Volatile var lastError: String? = null
    /**
     * Cleared by setActive(false), which also cancels any pending chat request.
     */
    @Volatile private var active = true

    /**
     * Call id and listener of the chat request that requestWithSession may run. It is guarded by
     * this object's monitor, as are setActive and cancelPendingLogin. requestWithSession works
     * only when the id here matches its callId.
     */
    @Volatile var pendingLogin: Pair<String, RequestListener>? = null

    /**
     * Caches keyed per account that SdkRuntime.onNetworkChanged drops with the route; nothing in
     * this class fills them yet.
     */
    val tokenCache: MutableMap<String, ImTokenResult> = java.util.concurrent.ConcurrentHashMap()
    val accountCache: MutableMap<String, JSONObject> = java.util.concurrent.ConcurrentHashMap()

    /** Names the room code reads the login generation and session payload under. */
    val sessionEpoch: Long
        get() = loginGeneration

    /**
     * Builds a fresh payload on every call; nothing is cached.
     */
    fun accountJson(): JSONObject = buildSessionPayload()

    /** Moves on when the account switches, so work of the old account can tell it is stale. */
    val requestEpoch: Long
        get() = loginGeneration

    /** Whether chat streams may start (see [setActive]). */
    val streamEnabled: Boolean
        get() = active

    /**
     * Turning streams off also cancels the pending chat request, whatever its call id.
     */
    @Synchronized
    fun setActive(value: Boolean) {
        active = value
        if (!value) {
            cancelPendingLogin(null)
        }
    }

    /**
     * A null callId cancels whatever is pending. A non-null one cancels only a matching entry, so
     * a finishing call cannot cancel a newer call's request. The field is cleared before cancel()
     * runs.
     */
    @Synchronized
    fun cancelPendingLogin(callId: String?) {
        val pending = pendingLogin ?: return
        if (callId != null && pending.first != callId) {
            return
        }
        pendingLogin = null
        pending.second.cancel()
    }

    /**
     * Runs the chat stream for the pending request whose id equals callId, and returns at once if
     * there is none. Example: pendingLogin holds ("c1", L). A call with "c2" returns without work,
     * while a call with "c1" logs in, streams, and in the finally block clears and cancels L.
     */
    fun requestWithSession(callId: String, contentJson: String, hostProvider: HttpClient, bridgeAccessor: BridgeAction) {
        var localPending: Pair<String, RequestListener>? = null
        // Read under the same monitor as cancelPendingLogin, so the pair cannot be swapped between
        // the check and the copy.
        synchronized(this@AuthManager) {
            val pending = pendingLogin
            if (pending?.first == callId) {
                localPending = pending
            }
        }
        if (localPending == null) return

        // Snapshot taken so that an account switch during the call makes the loop stop instead of
        // sending with the new account's token.
        val generation = loginGeneration
        try {
            // ensureLoggedIn returns null on any failure, and that null becomes a 401 here. The
            // false argument only reaches loginWithAppCredentials as auto_register.
            var accessToken: String? = runBlocking { ensureLoggedIn(requestWithDefaults = false) }
                ?: throw ScannerApiException(401, 401, "authentication required")
            // One retry with a refreshed token after a 401.
            repeat(2) { attempt ->
                try {
                    localPending.second.checkNotCancelled()
                    // Returns quietly rather than throwing; the finally block still clears and
                    // cancels the listener.
                    if (generation != loginGeneration) {
                        return
                    }
                    gatewayApi.streamChat(accessToken, contentJson, localPending.second, hostProvider, ChatEventHandler(localPending.second, generation, this, bridgeAccessor))
                    return
                } catch (error: ScannerApiException) {
                    // Only a 401 on the first attempt is swallowed. A second 401 or any other
                    // error propagates, and the finally block still cleans up.
                    if (error.status != 401 || attempt != 0) {
                        throw error
                    }
                }
                // Refreshes only if the account has not switched and no other caller has already
                // replaced the token this call used; otherwise it takes whatever token is current.
                // Either way, that token is used for the second attempt.
                accessToken = runBlocking {
                    mutex.withLock {
                        if (generation == loginGeneration && session.accessToken == accessToken) {
                            refreshSession()
                        }
                        session.accessToken
                    }
                }
            }
        } finally {
            // Runs on every exit path, so the listener is cancelled even after a normal finish.
            cancelPendingLogin(callId)
        }
    }

    /**
     * Upload with one retry after a 401 in either the status or the code. authApi reads the token
     * from the session itself, so the retry picks up a refreshed token without it being passed in.
     */
    suspend fun uploadFile(file: File, uploadType: String, category: String, hostProvider: HttpClient): Any {
        val token = ensureLoggedIn(null)
        if (token.isNullOrBlank()) {
            throw ScannerApiException(401, 401, lastError ?: "authentication failed")
        }
        // Token from before the upload. It is compared under the mutex so a refresh that another
        // caller already did is skipped.
        val observedToken = session.accessToken
        try {
            return authApi.uploadFile(file, uploadType, category, hostProvider)
        } catch (error: ScannerApiException) {
            if (error.status != 401 && error.code != 401) throw error
        }

        // Refresh only if no other caller has replaced the token meanwhile.
        mutex.withLock {
            if (session.accessToken == observedToken) {
                refreshSession()
            }
        }
        return authApi.uploadFile(file, uploadType, category, hostProvider)
    }

    /**
     * Used by request after the first attempt and again under the mutex, so a response or refresh
     * belonging to an account that was switched away from surfaces as cancellation.
     */
    private fun checkGeneration(generation: Long) {
        if (generation != loginGeneration) {
            throw kotlinx.coroutines.CancellationException("account changed during request")
        }
    }

    /**
     * Blocking gateway request with one retry after a 401. The 401 may come either as a thrown
     * ScannerApiException or as a response whose _httpStatus is 401. The token from ensureLoggedIn
     * is handed to the client through a lambda.
     */
    fun request(
        method: String,
        pathWithQuery: String,
        body: JSONObject? = null,
        query: JSONObject? = null,
        hostProvider: HttpClient? = null,
        streamListener: RequestListener? = null
    ): JSONObject {
        // Generation and token are read together after login, so the later checks compare against
        // the account the token belongs to.
        val identity = runBlocking {
            val token = ensureLoggedIn(null)
            loginGeneration to token
        }
        val generation = identity.first
        val bridgeAccessor = identity.second

        var response: JSONObject? = null
        try {
            response = gatewayApi.request(
                method,
                pathWithQuery,
                body,
                query,
                true,
                false,
                hostProvider,
                { bridgeAccessor },
                streamListener
            )
        } catch (error: ScannerApiException) {
            if (error.status != 401) throw error
        }
        // Checked even on success: a response that arrives after an account switch is discarded as
        // cancellation.
        checkGeneration(generation)
        // Example: a response with _httpStatus 200 returns here. A response with 401, or a thrown
        // 401 that leaves response null, falls through to the refresh.
        if (response != null && response.optInt("_httpStatus", 0) != 401) {
            return response
        }

        return runBlocking {
            mutex.withLock {
                checkGeneration(generation)
                // Refreshes only if the token is still the one used above. If another caller
                // refreshed meanwhile, this just retries with the current token.
                if (session.accessToken == bridgeAccessor) {
                    refreshSession()
                }
            }
            // Read after the lock is released. The retry's outcome is returned as is, with no
            // further 401 handling.
            val refreshedToken = session.accessToken
            gatewayApi.request(
                method,
                pathWithQuery,
                body,
                query,
                true,
                false,
                hostProvider,
                { refreshedToken },
                streamListener
            )
        }
    }

    /**
     * Obtains a new token pair and stores it through storeSession. With an assertion provider
     * configured it always takes the assertion path and never falls through to the signed login.
     * Without one, it signs the app id, host uid and a Unix time in seconds with the app secret.
     * The calls in this class reach it while holding the mutex.
     */
    private fun loginWithAppCredentials(autoRegister: Boolean?) {
        val assertionProvider = config.loginAssertionProvider
        if (assertionProvider != null) {
            // The origin must be a bare https origin: an https scheme, a host, and no user info,
            // query, fragment or path. An unparsable value counts as invalid, and a trailing slash
            // fails because the path is then "/".
            val loginOriginUri = try { URI(config.loginOrigin) } catch (_: Throwable) { null }
            if (loginOriginUri == null ||
                loginOriginUri.scheme != "https" ||
                loginOriginUri.host.isNullOrBlank() ||
                loginOriginUri.rawUserInfo != null ||
                loginOriginUri.rawQuery != null ||
                loginOriginUri.rawFragment != null ||
                !loginOriginUri.rawPath.isNullOrEmpty()) {
                throw IllegalArgumentException("Invalid assertion origin")
            }
            // The second attempt is made only after code 2012 or a server error.
            repeat(2) { attempt ->
                try {
                    // Provider failures become ScannerApiExceptions so the retry rule below
                    // applies. LoginAssertionException keeps its expected and actual codes, other
                    // exceptions become 1001/400, and cancellation passes through unchanged.
                    val result = try {
                        config.loginAssertionProvider!!.requestLoginAssertion(config.loginOrigin)
                    } catch (error: LoginAssertionException) {
                        throw ScannerApiException(error.expected, error.actual, "Assertion provider failed")
                    } catch (error: kotlinx.coroutines.CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        throw ScannerApiException(1001, 400, "Assertion provider failed")
                    }
                    // The assertion must belong to this app id, must not be blank, and must have a
                    // positive lifetime.
                    if (result.appId != config.appId || result.assertion.isBlank() || result.expiresIn <= 0) {
                        throw ScannerApiException(1001, 400, "Invalid login assertion")
                    }
                    // Only the SHA-256 hex digest is kept. add() returns false for a digest this
                    // instance has already seen, so a repeated assertion is rejected before any
                    // network call.
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest(result.assertion.toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }
                    if (!usedAssertions.add(digest)) {
                        throw ScannerApiException(1001, 400, "Repeated login assertion")
                    }
                    // The server reply must carry both tokens and a positive expires_in. Otherwise
                    // the result is 1005/502, and that server status allows the retry.
                    val data = authApi.exchangeAssertion(config.appId, result.assertion, config.loginOrigin)
                    if (data.optString("access_token").isBlank() ||
                        data.optString("refresh_token").isBlank() ||
                        data.optInt("expires_in") <= 0) {
                        throw ScannerApiException(1005, 502, "Invalid assertion response")
                    }
                    storeSession(data)
                    return
                } catch (error: ScannerApiException) {
                    // Worked cases on the first attempt: code 2012 with status 400 retries, code
                    // 1001 with status 400 rethrows, and any status of 500 or more retries. On the
                    // second attempt every error is rethrown.
                    if (attempt == 1 || error.code != 2012 && error.status < 500) throw error
                }
            }
            // Reached only if both attempts neither return nor throw, which the catch above rules
            // out.
            throw IllegalStateException("Unreachable assertion exchange")
        }
        // Example: app id a and host uid u at timestamp 1000 give the string "a\nu\n1000", and its
        // HMAC is sent as lower-case hex.
        val timestamp = System.currentTimeMillis() / 1000L
        val stringToSign = "${config.appId}\n${config.hostUid}\n$timestamp"
        val signature = Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(config.appSecret.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
            .doFinal(stringToSign.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        val body = JSONObject()
            .put("app_id", config.appId)
            .put("host_uid", config.hostUid)
            .put("timestamp", timestamp)
            .put("sign", signature)
            .put("nickname", "LiveUser")
        // auto_register is sent only when the caller passes a value; null leaves the field out.
        if (autoRegister != null) body.put("auto_register", autoRegister)
        // unwrapData and storeSession throw on a bad reply before anything is written, so a failed
        // login stores nothing from this call.
        storeSession(authApi.unwrapData(authApi.sendRequest("POST", "/auth/login", null, body, false, null, null)))
    }

    /**
     * Returns a usable access token, or null after any failure other than cancellation. Under the
     * mutex it runs loginAction first. If the token is missing or due for refresh, it picks a
     * path: a recovered account always refreshes; with an assertion provider it refreshes when a
     * refresh token exists and logs in otherwise; without a provider it logs in with app
     * credentials.
     */
    suspend fun ensureLoggedIn(requestWithDefaults: Boolean? = null): String? {
        return mutex.withLock {
            try {
                loginAction.invoke()
                if (!session.hasAccessToken() || session.needsRefresh()) {
                    if (!session.recovered) {
                        if (config.loginAssertionProvider != null) {
                            if (session.refreshToken.isNullOrBlank()) {
                                loginWithAppCredentials(requestWithDefaults)
                            } else {
                                refreshSession()
                            }
                        } else {
                            loginWithAppCredentials(requestWithDefaults)
                        }
                    } else {
                        refreshSession()
                    }
                }
                // Re-checked after the attempt, because a refresh may leave the token absent or
                // still near expiry.
                ready = session.hasAccessToken() && !session.needsRefresh()
                lastError = if (ready) null else "login failed"
                if (ready) session.accessToken else null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed non-recovered session is wiped from memory and preferences, so the next
                // call starts a fresh login. A recovered session is kept, since refreshSession
                // never falls back to app-credential login for it.
                if (!session.recovered) {
                    session.clear()
                    session.preferences.edit().clear().apply()
                }
                lastError = error.message ?: "login failed"
                ready = false
                BridgeLogger.error(TAG, "ensureValidAccessToken failed", error)
                null
            }
        }
    }

    /**
     * Returns null when login fails or when the request or parsing throws; such failures are only
     * logged.
     */
    suspend fun fetchImToken(): ImTokenResult? {
        val token = ensureLoggedIn(null)
        if (token.isNullOrBlank()) {
            return null
        }
        return runCatching {
            val data = gatewayApi.unwrapData(
                gatewayApi.sendRequest("GET", "/message/api/v1/im/token", null, null, true, null, null)
            )
            // exists accepts a boolean, a nonzero number, or the strings true (any case) or 1.
            // Anything else counts as false; for example, "yes" is false.
            val exists = when (val value = data.opt("exists")) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
            // Missing fields fall back: the app key to the stored chat app key, the user id and
            // token to empty strings, and the expiry to 0.
            val appKey = data.firstString("appkey", "app_key")
                ?: session.agoraChatAppKey
            val userId = data.firstString("userId", "user_id").orEmpty()
            val imToken = data.firstString("token", "im_token").orEmpty()
            val expireAt = data.firstInt("expire", "token_expire_at", "expire_at", "expires_at") ?: 0
            ImTokenResult(expireAt, appKey, userId, imToken, exists)
        }.onFailure { error ->
            BridgeLogger.warn(TAG, "fetchImToken failed: ${error.message}", null)
        }.getOrNull()
    }

    /**
     * Unlike fetchImToken, this throws on errors. A failed login becomes ScannerApiException(-1,
     * 0, …), request errors propagate, and there is no 401 retry.
     */
    suspend fun fetchWalletBalance(): WalletBalance {
        val token = ensureLoggedIn(requestWithDefaults = false)
        if (token.isNullOrBlank()) {
            throw ScannerApiException(-1, 0, lastError ?: "authentication failed")
        }
        val data = gatewayApi.unwrapData(
            gatewayApi.sendRequest("GET", "/wallet/api/v1/wallet/balance", null, null, true, null, null)
        )
        return WalletBalance(
            WalletAmountParser.readAmount("diamond", data),
            WalletAmountParser.readAmount("diamond_debt", data)
        )
    }

    /**
     * Not suspend and takes no lock; the callers in this class invoke it while holding the mutex.
     * Without a refresh token, a recovered account fails with 1002/401, while any other session is
     * wiped and logged in again with app credentials.
     */
    fun refreshSession() {
        val refreshToken = session.refreshToken
        if (refreshToken.isNullOrBlank()) {
            if (session.recovered) {
                throw ScannerApiException(1002, 401, "找回账号登录已过期，请稍后重试")
            }
            session.clear()
            session.preferences.edit().clear().apply()
            loginWithAppCredentials(null)
            return
        }
        try {
            val body = JSONObject().put("refresh_token", refreshToken)
            val data = authApi.unwrapData(
                authApi.sendRequest("POST", "/auth/refresh", null, body, false, null, null)
            )
            // getString and getInt throw JSONException, not ScannerApiException, when a field is
            // missing, so that case skips the fallback below and propagates.
            val accessToken = data.getString("access_token")
            val expiresIn = data.getInt("expires_in")
            // Only the access token and expiry are updated, and the refresh token is kept. For
            // example, an expires_in of 3600 sets expiresAtMs one hour past now.
            session.accessToken = accessToken
            session.expiresAtMs = System.currentTimeMillis() + expiresIn * 1_000L
            session.preferences.edit()
                .putString("auth.access_token", accessToken)
                .putInt("auth.expires_in", expiresIn)
                .putLong("auth.expires_at_ms", session.expiresAtMs)
                .apply()
            BridgeLogger.info(TAG, "token refreshed")
        } catch (error: ScannerApiException) {
            // Recovered sessions never fall back to app-credential login. With an assertion
            // provider, a status of 500 or more and codes 1001, 2002, 3001 and 3002 also
            // propagate. Any other refresh failure wipes the session and logs in again.
            if (session.recovered) throw error
            if (config.loginAssertionProvider != null && (error.status >= 500 || error.code in setOf(1001, 2002, 3001, 3002))) {
                throw error
            }
            BridgeLogger.warn(TAG, "refresh failed, silent login: ${error.message}", null)
            session.clear()
            session.preferences.edit().clear().apply()
            loginWithAppCredentials(null)
        }
    }

    /**
     * Validates before writing anything: a blank token or a non-positive expires_in throws
     * IllegalArgumentException and leaves the session as it was. A successful store always ends
     * the recovered-account state.
     */
    private fun storeSession(data: JSONObject) {
        val accessToken = data.optString("access_token").takeUnless { it.isBlank() }
            ?: throw IllegalArgumentException("Invalid login session")
        val refreshToken = data.optString("refresh_token").takeUnless { it.isBlank() }
            ?: throw IllegalArgumentException("Invalid login session")
        val expiresIn = data.optInt("expires_in")
        if (expiresIn <= 0) throw IllegalArgumentException("Invalid login session")
        val parsedAccessToken = data.getString("access_token")
        val parsedRefreshToken = data.getString("refresh_token")
        val parsedExpiresIn = data.getInt("expires_in")
        val appId = data.firstString("appid", "app_id")
        val appKey = data.firstString("appkey", "app_key")
        val userId = data.firstString("userId", "user_id")
        val token = data.firstString("token", "im_token")
        val tokenExpireAt = data.firstInt("expire", "token_expire_at", "expire_at", "expires_at")
        val nickname = resolveNickname("LiveUser", data)
        session.recovered = false
        session.recoveredUserId = ""
        session.recoveredUserJson = ""
        session.accessToken = parsedAccessToken
        session.refreshToken = parsedRefreshToken
        session.expiresAtMs = System.currentTimeMillis() + parsedExpiresIn * 1_000L
        appId?.let { session.agoraAppId = it }
        appKey?.takeIf(String::isNotBlank)?.let { session.agoraChatAppKey = it }
        // Chat credentials are kept only as a pair. If either the user id or the token is missing,
        // all three chat fields are reset, while the chat app key and app id keep their older
        // values when absent.
        if (!userId.isNullOrBlank() && !token.isNullOrBlank()) {
            session.agoraChatUserId = userId
            session.agoraChatToken = token
            if (tokenExpireAt != null) session.agoraChatTokenExpireAt = tokenExpireAt
        } else {
            session.agoraChatUserId = ""
            session.agoraChatToken = ""
            session.agoraChatTokenExpireAt = 0
        }
        // A blank nickname leaves the in-memory value unchanged, but the stored
        // auth.login_nickname key is removed below in every case.
        if (!nickname.isNullOrBlank()) session.loginNickname = nickname.trim()
        session.preferences.edit()
            .putString("auth.access_token", parsedAccessToken)
            .putString("auth.refresh_token", parsedRefreshToken)
            .putInt("auth.expires_in", parsedExpiresIn)
            .putLong("auth.expires_at_ms", session.expiresAtMs)
            .putString("agora.app_id", session.agoraAppId)
            .putString("agora.chat_app_key", session.agoraChatAppKey)
            .putString("agora.chat_user_id", session.agoraChatUserId)
            .putString("agora.chat_token", session.agoraChatToken)
            .putInt("agora.chat_token_expire_at", session.agoraChatTokenExpireAt)
            .putBoolean("auth.recovered_account", false)
            .remove("auth.recovered_app_id")
            .remove("auth.recovered_host_uid")
            .remove("auth.recovered_user_id")
            .remove("auth.recovered_user_json")
            .remove("auth.login_nickname")
            .apply()

        // Logs only whether an app id is present, not its value.
        BridgeLogger.info(TAG, "login ok agoraAppId=${session.agoraAppId.isNotEmpty()} chatUserId=${session.agoraChatUserId}")
        // Failures of the post-login callback are logged and swallowed, so they cannot undo a
        // stored session.
        try {
            onLoginSucceeded.invoke()
        } catch (error: Throwable) {
            BridgeLogger.warn(TAG, "post-login side effect failed: ${error.message}", null)
        }
    }

    /**
     * Switches to a recovered account by code login. It needs a valid current token, because the
     * gateway request is sent with authentication. It holds the mutex for the whole switch, so no
     * login or refresh can interleave.
     */
    suspend fun loginWithCode(body: JSONObject, hostProvider: HttpClient): JSONObject {
        return mutex.withLock {
            if (!session.hasAccessToken() || session.needsRefresh()) {
                throw ScannerApiException(1002, 401, "当前账号登录状态不可用")
            }
            val response = gatewayApi.sendRequest("POST", "/user/api/v1/auth/code/login", null, body, true, hostProvider, null)
            val httpStatus = response.optInt("_httpStatus", 0)
            val code = response.optInt("code", -1)
            // Both an HTTP 2xx status and code 0 are required. Example: HTTP 200 with code 40001
            // throws with code 40001. HTTP 500 with code 0 throws with code 500, because a code of
            // 0 or less is replaced by the HTTP status.
            if (httpStatus !in 200..299 || code != 0) {
                throw ScannerApiException(
                    if (code > 0) code else httpStatus,
                    httpStatus,
                    response.optString("message", "验证码登录失败")
                )
            }
            val data = response.optJSONObject("data")
                ?: throw ScannerApiException(500, httpStatus, "验证码登录响应缺少账号资料")
            val user = data.parseLoginUser()
            session.saveRecoveredLogin(user, config.appId, config.hostUid)
            cancelPendingLogin(null)
            // After the recovered login is saved, the pending chat has already been cancelled. The
            // generation now moves on, so captured work of the old account sees itself as stale,
            // and both clients get resetGeneration.
            loginGeneration += 1
            authApi.resetGeneration()
            gatewayApi.resetGeneration()
            ready = true
            lastError = null
            // Cleanup runs before the login callback. Each is wrapped separately, so a failure in
            // one still lets the other run and the switch complete.
            try {
                onSessionCleanup.invoke()
            } catch (error: Throwable) {
                BridgeLogger.warn(TAG, "post-switch cleanup failed: ${error.message}", null)
            }
            try {
                onLoginSucceeded.invoke()
            } catch (error: Throwable) {
                BridgeLogger.warn(TAG, "post-switch side effect failed: ${error.message}", null)
            }
            // The reply pairs the new session payload, which now carries the recovered user id,
            // with the server's user object.
            JSONObject().put("session", buildSessionPayload()).put("user", data.getJSONObject("user"))
        }
    }

    /**
     * Reports module entry with the sdk and H5 resource versions. It returns false on login
     * failure or any non-cancellation error, and true once unwrapData accepts the reply.
     */
    suspend fun recordLiveModuleEnter(hostProvider: HttpClient): Boolean {
        return try {
            val token = ensureLoggedIn(null)
            if (token.isNullOrBlank()) {
                false
            } else {
                val body = JSONObject()
                    .put("sdk_version", hostProvider.sdkVersion)
                    .put("h5_resource_version", hostProvider.h5ResourceVersion)
                authApi.unwrapData(
                    authApi.sendRequest("POST", "/live-module/enter", null, body, true, hostProvider, null)
                )
                true
            }
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            BridgeLogger.warn(TAG, "recordLiveModuleEnter failed: ${error.message}", null)
            false
        }
    }

    /**
     * Snapshot of the session for callers, with trailing slashes trimmed from the base URLs.
     * accountSessionId is appId:hostUid:generation, for example a:u:3 after three code logins.
     * recommendEnabled is always false.
     */
    fun buildSessionPayload(): JSONObject {
        val payload = JSONObject()
            .put("accessToken", session.accessToken.orEmpty())
            .put("apiBaseUrl", apiBaseUrlProvider.invoke().toString().trimEnd('/'))
            .put("resourceBaseUrl", resourceBaseUrlProvider.invoke().toString().trimEnd('/'))
            .put("appId", config.appId)
            .put("hostUid", config.hostUid)
            .put("accountSessionId", "${config.appId}:${config.hostUid}:$loginGeneration")
            .put("nickname", session.loginNickname)
            .put("ready", ready)
            .put("lastError", lastError.orEmpty())
            .put("debuggable", config.debuggable)
            .put("debugLogging", BridgeLogger.IS_DEBUG)
            .put("seamlessEnter", config.seamlessEnter)
            .put("recommendEnabled", false)
        // For a recovered account, the stored user id and user JSON are added; unparsable JSON is
        // skipped without error.
        if (session.recovered) {
            payload.put("userId", session.recoveredUserId)
            runCatching { JSONObject(session.recoveredUserJson) }.getOrNull()?.let { payload.put("user", it) }
        }
        return payload
    }

    /** [request] with its arguments in the order the feed and presence callers pass them. */
    fun requestWithDefaults(
        method: String,
        urlPath: String,
        params: JSONObject? = null,
        jsonBody: JSONObject? = null,
        listener: RequestListener? = null,
    ): JSONObject = request(method, urlPath, jsonBody, params, null, listener)

    /**
     * Unlike the member requestWithDefaults, the Java form takes body before query, in the same
     * order as request.
     */
    companion object {
        private const val TAG = "AuthManager"

        /** Java form of [request] with the stream listener left out; [mask] is not used. */
        @JvmStatic
        fun requestWithDefaults(
            auth: AuthManager,
            method: String,
            path: String,
            body: JSONObject?,
            query: JSONObject?,
            hostProvider: HttpClient?,
            mask: Int,
        ): JSONObject = auth.request(method, path, body, query, hostProvider, null)
    }
}
