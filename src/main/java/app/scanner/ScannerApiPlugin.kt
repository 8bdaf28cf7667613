/*
 * Every call follows one path: a request-building lambda goes to execute, which rebuilds the
 * request on each attempt, so a retry picks up the current base URL, token and headers. readJson
 * then turns any body into a JSON object tagged with the HTTP status. The shared generation
 * counter links request() to resetGeneration(): a reply that lands after a reset is discarded as a
 * cancellation. uploadFile and streamChat never compare the generation, and streamChat reads its
 * reply line by line rather than through readJson.
 */
package app.scanner

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import version.VersionInfo

/**
 * HTTP client of the SDK's auth and gateway API. Replies are JSON `{code, message, data}`;
 * [sendRequest] and [request] return the body with `_httpStatus` added, [unwrapData] turns a
 * non-zero code or an HTTP error into [ScannerApiException] and returns `data`.
 *
 * Before each call [unauthorizedHandler] runs (it waits for the network and the domain route).
 * A failed connection is reported through [retryPredicate] `(route, error, elapsedMs)`; when
 * [refreshCallback] `(route, timeoutMs)` moves to another route the call is tried once more.
 */
class ScannerApiPlugin(
    private val apiBaseUrlProvider: () -> Any?,
    private val currentAccessToken: () -> String?,
    private val unauthorizedHandler: Function0<*>?,
    private val sdkVersion: Function0<*>?,
    refreshCallback: Function2<*, *, *>?,
    retryPredicate: Function3<*, *, *, *>?,
) {
    @JvmField
    var httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Derived once from httpClient's settings at construction; assigning a new httpClient later
     * does not change this client.
     */
    @JvmField
    var uploadHttpClient: OkHttpClient = httpClient.newBuilder().writeTimeout(60, TimeUnit.SECONDS).build()

    /**
     * Held with Any? parameters so execute can pass its route value, error and elapsed time
     * without knowing the callers' types.
     */
    @Suppress("UNCHECKED_CAST")
    private val refreshCallback = refreshCallback as Function2<Any?, Any?, Any?>?

    @Suppress("UNCHECKED_CAST")
    private val retryPredicate = retryPredicate as Function3<Any?, Any?, Any?, Any?>?

    private val generation = AtomicLong()

    /** Drops replies of calls started for the previous account. */
    fun resetGeneration() {
        // Only request() compares against this counter, and only after its reply has been read.
        generation.incrementAndGet()
    }

    /**
     * Reorders body and query for request(), fixes stream to false and takes the token from
     * currentAccessToken.
     */
    fun sendRequest(
        method: String,
        path: String,
        query: JSONObject?,
        body: JSONObject?,
        authorized: Boolean,
        hostProvider: VersionInfo?,
        listener: RequestListener?,
    ): JSONObject = request(method, path, body, query, authorized, false, hostProvider, currentAccessToken, listener)

    fun request(
        method: String,
        pathWithQuery: String,
        body: JSONObject?,
        query: JSONObject?,
        authorized: Boolean,
        stream: Boolean,
        hostProvider: VersionInfo?,
        tokenProvider: () -> String?,
        listener: RequestListener?,
    ): JSONObject {
        // Read before the call, so an account switch during the network wait shows up as a changed
        // value at the check below.
        val started = generation.get()
        // execute may run this lambda twice (first attempt and one retry), so it must not have
        // side effects.
        val response = execute(httpClient, listener) {
            // A GET carries no body: its body's fields go out as query parameters.
            val get = method.equals("GET", true)
            // Query keys are added before body fields; GET "/x" with query {b:2} and body {a:1}
            // gives base/x?b=2&a=1.
            val builder = Request.Builder().url(buildUrl(pathWithQuery, query, if (get) body else null))
            headers(builder, authorized, tokenProvider(), hostProvider)
            val payload = if (get) null else body?.toString()?.toRequestBody(JSON)
            // A non-GET call with a null body still sends "{}" as JSON; a GET always sends no
            // body.
            builder.method(method.uppercase(), payload ?: if (get) null else "{}".toRequestBody(JSON))
            builder.build()
        }
        val json = response.use { readJson(it) }
        // The reply is already read and closed here, so a stale one is dropped rather than
        // returned.
        if (started != generation.get()) throw CancellationException("account changed during request")
        return json
    }

    fun unwrapData(response: JSONObject): JSONObject {
        // 200 is assumed when the object did not come from readJson and has no status field.
        val status = response.optInt("_httpStatus", 200)
        // A missing code counts as success for 2xx and as the status otherwise; a 503 without code
        // or message throws (503, 503, "HTTP 503").
        val code = response.optInt("code", if (status in 200..299) 0 else status)
        if (status !in 200..299 || code != 0) {
            throw ScannerApiException(code, status, response.optString("message").ifBlank { "HTTP $status" })
        }
        // A missing or non-object data field gives an empty object, never null.
        return response.optJSONObject("data") ?: JSONObject()
    }

    /** POST /user/api/v1/upload (multipart: file, type, category); returns `data`. */
    fun uploadFile(file: File, uploadType: String, category: String, hostProvider: VersionInfo?): JSONObject {
        // No listener is passed, so an upload cannot be cancelled through http_cancel.
        val response = execute(uploadHttpClient, null) {
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
                .addFormDataPart("type", uploadType)
                .addFormDataPart("category", category)
                .build()
            val builder = Request.Builder().url(buildUrl("/user/api/v1/upload", null)).post(form)
            headers(builder, true, currentAccessToken(), hostProvider)
            builder.build()
        }
        return unwrapData(response.use { readJson(it) })
    }

    /** POST /auth/assertion {app_id, assertion, origin}; returns `data` (the login session). */
    fun exchangeAssertion(appId: String, assertion: String, origin: String): JSONObject {
        val body = JSONObject().put("app_id", appId).put("assertion", assertion).put("origin", origin)
        // Sent unauthorized and without a hostProvider, so neither the Authorization nor the
        // version headers go out.
        return unwrapData(sendRequest("POST", "/auth/assertion", null, body, false, null, null))
    }

    /**
     * POST /message/api/v1/chat/stream with [contentJson]; every `data:` line of the
     * event-stream reply goes to [onEvent] as (event, json). Ends when the server closes the
     * stream or [listener] is cancelled.
     */
    fun streamChat(
        accessToken: String?,
        contentJson: String,
        listener: RequestListener,
        hostProvider: VersionInfo?,
        onEvent: Function2<*, *, *>,
    ) {
        @Suppress("UNCHECKED_CAST")
        val handler = onEvent as Function2<Any?, Any?, Any?>
        // A read timeout of 0 disables it, so a quiet stream stays open until the server or the
        // listener ends it.
        val response = execute(httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).build(), listener) {
            val builder = Request.Builder().url(buildUrl("/message/api/v1/chat/stream", null))
                .post(contentJson.toRequestBody(JSON))
                .header("Accept", "text/event-stream")
            headers(builder, true, accessToken, hostProvider)
            builder.build()
        }
        response.use {
            // Error replies are not parsed as JSON here; code and status are both the HTTP code.
            if (it.code == 401) throw ScannerApiException(401, 401, "authentication required")
            if (!it.isSuccessful) throw ScannerApiException(it.code, it.code, "HTTP ${it.code}")
            val source = it.body!!.source()
            // An event: line names only the next data line; "event: done", "data: {}" calls
            // handler("done", "{}"), and a later data line reverts to "message".
            var event = "message"
            // Cancellation is seen between lines; a read that is blocked ends because cancel also
            // cancels the call through the action execute attached.
            while (!listener.isCancelled) {
                val line = source.readUtf8Line() ?: break
                when {
                    // Everything after the first colon is kept, so "data: a:b" yields "a:b"; lines
                    // with other prefixes are skipped and data lines are never joined.
                    line.startsWith("event:") -> event = line.substringAfter(':').trim()
                    line.startsWith("data:") -> {
                        handler.invoke(event, line.substringAfter(':').trim())
                        event = "message"
                    }
                }
            }
        }
    }

    private fun buildUrl(pathWithQuery: String, query: JSONObject?, fields: JSONObject? = null): okhttp3.HttpUrl {
        val base = apiBaseUrlProvider()?.toString().orEmpty().trimEnd('/')
        // This IllegalArgumentException is raised while building, outside the try in execute, so
        // it is neither reported nor retried.
        require(base.isNotEmpty()) { "API base URL unavailable" }
        val url = (base + (if (pathWithQuery.startsWith("/")) pathWithQuery else "/$pathWithQuery")).toHttpUrl().newBuilder()
        query?.keys()?.forEach { key -> url.addQueryParameter(key, query.opt(key)?.toString()) }
        fields?.keys()?.forEach { key -> url.addQueryParameter(key, fields.opt(key)?.toString()) }
        return url.build()
    }

    private fun headers(builder: Request.Builder, authorized: Boolean, token: String?, hostProvider: VersionInfo?) {
        builder.header("Accept", "application/json")
        // A blank or null token silently drops the header instead of failing the call.
        if (authorized && !token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        if (hostProvider != null) {
            builder.header("X-SDK-Version", hostProvider.sdkVersion)
            if (hostProvider.h5Version.isNotBlank()) builder.header("X-H5-Version", hostProvider.h5Version)
        }
    }

    /** Runs the call; on a connection failure reports it and tries once more if the route moved. */
    private fun execute(client: OkHttpClient, listener: RequestListener?, build: () -> Request): Response {
        var attempt = 0
        while (true) {
            // Checked at the start of every attempt, so a cancelled listener never starts the
            // retry.
            listener?.checkNotCancelled()
            unauthorizedHandler?.invoke()
            // The value of sdkVersion is taken before the call, so retryPredicate and
            // refreshCallback get the route this attempt used.
            val route = sdkVersion?.invoke()
            val call: Call = client.newCall(build())
            // Replaces the previous attempt's action; on an already cancelled listener the call is
            // cancelled at once and execute fails with IOException.
            listener?.attach { call.cancel() }
            val startedAt = System.nanoTime()
            try {
                return call.execute()
            } catch (error: IOException) {
                // An IOException caused by cancel surfaces as a cancellation and is not reported
                // to retryPredicate.
                listener?.checkNotCancelled()
                val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                retryPredicate?.invoke(route, error, elapsedMs)
                // Only the first attempt can retry, so there are at most two calls, and only when
                // refreshCallback returns exactly true.
                val moved = attempt == 0 && route != null && refreshCallback?.invoke(route, ROUTE_RETRY_TIMEOUT_MS) == true
                // HTTP error statuses are not IOExceptions; they return normally and never retry.
                if (!moved) throw error
                attempt++
            }
        }
    }

    private fun readJson(response: Response): JSONObject {
        val text = response.body?.string().orEmpty()
        // A null, empty or non-JSON body becomes {code, message}; a 502 HTML page gives code 502,
        // message "HTTP 502", and a 200 with such a body still fails unwrapData with code 200.
        val json = runCatching { JSONObject(text) }.getOrElse {
            JSONObject().put("code", response.code).put("message", "HTTP ${response.code}")
        }
        // Overwrites any _httpStatus field the server sent.
        return json.put("_httpStatus", response.code)
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        const val ROUTE_RETRY_TIMEOUT_MS = 5_000L
    }
}
