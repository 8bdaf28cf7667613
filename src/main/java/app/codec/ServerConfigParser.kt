/*
 * Rebuilds a ClientDomainsResponse from stored JSON. The revision and domain array are required,
 * the times default to 0 when absent, the pool origin is optional and the last constructor
 * argument is always null.
 */
package app.codec

import app.domains.ClientDomainItem
import app.domains.ClientDomainsResponse
import org.json.JSONObject

/** Reads back the domain list that ClientDomainsResponse.toJson() stored. */
object ServerConfigParser {
    @JvmStatic
    fun parseServerConfig(json: JSONObject): ClientDomainsResponse {
        val array = json.getJSONArray("domains")
        val domains = ArrayList<ClientDomainItem>(array.length())
        for (i in 0 until array.length()) {
            // A non-object entry or a missing base_url throws JSONException and fails the whole
            // parse. A missing priority falls back to the index, so entries 0, 1 and 2 without one
            // get 0, 1 and 2.
            val item = array.getJSONObject(i)
            domains.add(
                ClientDomainItem(
                    item.optString("type"),
                    item.getString("base_url"),
                    item.optString("health_check_path"),
                    if (item.has("report_base_url")) item.optString("report_base_url") else null,
                    item.optInt("priority", i),
                )
            )
        }
        // Checking has() first keeps a missing key null, as with report_base_url.
        val origin = if (json.has("pool_api_origin")) json.optString("pool_api_origin") else null
        return ClientDomainsResponse(
            json.getLong("revision"), json.optLong("server_time"), domains,
            json.optLong("expires_at"), origin, json.optLong("verified_at"), null,
        )
    }
}
