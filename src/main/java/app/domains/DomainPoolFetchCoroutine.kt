/*
 * Asks the pool endpoint at domainName for up to three domains of one type, then checks the JSON
 * reply before building a ClientDomainsResponse. The request carries the configured product and,
 * when set, the province. The reply must echo both values and have a high enough revision. Each
 * entry must be an api or resource domain whose host is neither blocked nor the queried origin. A
 * failed check throws IllegalArgumentException; a null body yields null.
 */
package app.domains

import okhttp3.Request
import org.json.JSONObject

class DomainPoolFetchCoroutine(
    private val service: DomainPool,
    private val domainName: String,
    private val domainType: String,
    private val minRevision: Long,
) {
    suspend fun run(): ClientDomainsResponse? {
        // Throws if parseRootUrl returns null for domainName.
        val rootUrl = service.parseRootUrl(domainName)!!
        val url =
            rootUrl
                .newBuilder()
                .encodedPath("/v1/domains/available")
                .addQueryParameter("product", service.config.productCode)
                .apply {
                    if (service.config.provinceCode.isNotEmpty()) {
                        addQueryParameter("province", service.config.provinceCode)
                    }
                }.addQueryParameter("type", domainType)
                .addQueryParameter("limit", "3")
                .build()
        val request =
            Request.Builder()
                .url(url)
                .header("X-Api-Key", service.config.apiKey)
                .build()
        val body =
            service.sendRequest(request, true)
                ?: return null

        // The cast throws ClassCastException if sendRequest returned something other than a
        // String.
        return with(JSONObject(body as String)) {
            require(getString("product_code") == service.config.productCode)
            require(getString("province_code") == service.config.provinceCode)
            val revision = getLong("revision")
            // minRevision is checked whether or not a province is set; for example, revision 5
            // fails with minRevision 9 even if the province is empty.
            require(revision >= 0 && revision >= minRevision)

            val domainArray = getJSONArray("domains")
            require(domainArray.length() <= 3)
            val domains =
                (0 until domainArray.length()).map { index ->
                    val json = domainArray.getJSONObject(index)
                    val url = json.getString("base_url")
                    val type = json.getString("type")
                    require(type in setOf("api", "resource") && service.parseRootUrl(url) != null)
                    // Resource requests reject api entries, while api requests accept both types.
                    if (domainType == "resource") {
                        require(type == "resource") { "Unexpected resource domain type" }
                    }
                    val rootUrl = service.parseRootUrl(url)!!
                    val host = rootUrl.toString().trimEnd('/')
                    require(host !in service.blockedHosts && host != domainName) { "Pool entry is not a business origin" }
                    val healthCheckPath = json.optString("health_check_path")
                    ClientDomainItem(type, host, healthCheckPath, url, index)
                }
            // Expiry is clock() divided by 1000 plus poolTtlSeconds; e.g. clock 1,000,000 with a
            // TTL of 600 gives 1,600.
            ClientDomainsResponse(
                revision,
                getLong("server_time"),
                domains,
                service.clock() / 1000 + service.config.poolTtlSeconds,
                domainName,
                0L,
                null,
            )
        }
    }
}
