/*
 * Posts one latency report for a base URL to the domains report path, with the pool's API key,
 * unless the pool is closed.
 */
package app.domains

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 延迟上报任务。
 */
internal class LatencyReporter(
    private val pool: DomainPool,
    private val baseUrl: String,
    private val errorType: String,
    private val latencyMs: Long,
    private val url: HttpUrl,
) {
    suspend fun run(): Any? {
        if (pool.closed) return null
        // Negative latencies are clamped, so -5 is sent as 0.
        val payload = JSONObject()
            .put("product_code", pool.config.productCode)
            .put("province_code", pool.config.provinceCode)
            .put("base_url", baseUrl)
            .put("error_type", errorType)
            .put("latency_ms", if (latencyMs < 0) 0L else latencyMs)
        val request = Request.Builder()
            .url(url.newBuilder("/v1/domains/report")?.build()!!)
            .header("X-Api-Key", pool.config.apiKey)
            .method("POST", payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // The request is sent without expecting a result, and this method returns whatever
        // sendRequest gives back.
        return pool.sendRequest(request, expectResult = false)
    }
}
