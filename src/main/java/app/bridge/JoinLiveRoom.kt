/*
 * Sends an IM room intent with credentials and an expiry for a live room, and logs a warning when
 * the runtime does not accept it.
 */
package app.bridge

import app.logging.BridgeLogger
import org.json.JSONObject

internal suspend fun JoinLiveRoom(
    payload: JSONObject,
    imToken: String,
    imUserId: String,
    service: BridgeHost,
    resultCallback: ImRoomIntentTicket,
    imAppKey: String,
    imChannel: String,
    roomId: String
) {
    // The return inside let leaves the whole function, so a non-live mode or a blank token or user
    // id stops sending; with no chat object, sending goes ahead unchecked.
    payload
        .optJSONObject("chat")
        ?.let { chat ->
            if (chat.optString("mode") != "live") return
            if (imToken.isBlank()) return
            if (imUserId.isBlank()) return
        }
    // The expiry comes from imExpireAt, then token_expire_at, then 0 when neither holds a number.
    val expireAt = payload.optInt(
        "imExpireAt",
        payload.optInt("token_expire_at", 0)
    )
    val accepted = SdkRuntime.sendRoomIntent(
        resultCallback,
        imAppKey,
        imUserId,
        imToken,
        expireAt,
        imChannel,
        DeferredAction(
            0, service,
            roomId
        ) as () -> Boolean
    )
    if (!accepted) {
        BridgeLogger.warn(
            "BridgeDispatcher",
            "live_joinRoom IM pending credentials room=$roomId",
            null
        )
    }
}
