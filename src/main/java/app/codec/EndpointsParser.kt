package app.codec

import app.domains.PoolEndpointState
import org.json.JSONObject

/** Reads back the pool endpoints DomainManager stored ("origins", "snapshot_version"). */
object EndpointsParser {
    @JvmStatic
    fun parseEndpoints(json: JSONObject): PoolEndpointState {
        val array = json.getJSONArray("origins")
        val origins = (0 until array.length()).map { array.getString(it) }
        return PoolEndpointState(json.getLong("snapshot_version"), origins)
    }
}
