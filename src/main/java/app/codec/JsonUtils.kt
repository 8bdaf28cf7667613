package app.codec

import org.json.JSONObject

object JsonUtils {
    /**
     * The JSON text for a script literal: U+2028 and U+2029 are valid in JSON but end a line in
     * JavaScript, so they are escaped.
     */
    @JvmStatic
    fun toJson(value: JSONObject): String =
        value.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
}
