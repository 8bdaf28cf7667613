package app.codec

import app.account.RecoveredLogin
import org.json.JSONObject

/** The first of [keys] holding a non-blank value, as a string; null when none does. */
fun JSONObject.firstString(vararg keys: String): String? {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val value = opt(key)?.toString()
        if (!value.isNullOrBlank()) return value
    }
    return null
}

/** The first of [keys] holding a number or a numeric string, as an Int; null when none does. */
fun JSONObject.firstInt(vararg keys: String): Int? {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        when (val value = opt(key)) {
            is Number -> return value.toInt()
            is String -> value.trim().toLongOrNull()?.let { return it.toInt() }
        }
    }
    return null
}

/** The nickname a login reply carries (nickname, nick_name or name), else [default]. */
fun resolveNickname(default: String, data: JSONObject): String? =
    data.firstString("nickname", "nick_name", "name")
        ?: data.optJSONObject("user")?.firstString("nickname", "nick_name", "name")
        ?: default

/**
 * The session of a code login: tokens and chat credentials at the top level (the same keys as
 * the app login), the account in "user" (its id from user_id, userId, id or uid).
 */
fun JSONObject.parseLoginUser(): RecoveredLogin {
    val user = optJSONObject("user") ?: JSONObject()
    val accessToken = firstString("access_token") ?: throw IllegalArgumentException("code login session lacks access_token")
    val refreshToken = firstString("refresh_token") ?: throw IllegalArgumentException("code login session lacks refresh_token")
    val expiresIn = firstInt("expires_in") ?: 0
    require(expiresIn > 0) { "code login session lacks expires_in" }
    val userId = user.firstString("user_id", "userId", "id", "uid") ?: throw IllegalArgumentException("code login user lacks an id")
    return RecoveredLogin(
        accessToken,
        refreshToken,
        expiresIn,
        firstString("appid", "app_id").orEmpty(),
        firstString("appkey", "app_key").orEmpty(),
        firstString("im_user_id", "chat_user_id", "userId", "user_id").orEmpty(),
        firstString("token", "im_token").orEmpty(),
        firstInt("expire", "token_expire_at", "expire_at", "expires_at") ?: 0,
        userId,
        user.toString(),
        resolveNickname("", user).orEmpty(),
    )
}
