/*
 * Tries to rejoin the IM room named in the snapshot, then reports code 0 "already_in_room" with
 * the room details whether or not the rejoin worked.
 */
package app.bridge

import live.room.LiveContainerSnapshot
import app.logging.BridgeLogger
import org.json.JSONObject
import widget.BridgeCallback

internal suspend fun JoinImRoom(
    callback: BridgeCallback,
    request: LiveContainerSnapshot,
    service: BridgeHost
) {
    // If the client is null the rejoin is skipped, and a failure only logs a warning, so neither
    // case blocks the response below.
    runCatching {
        SdkRuntime.imClient?.rejoinIm(request.roomId)
    }.onFailure { error ->
        BridgeLogger.warn(
            "BridgeDispatcher",
            "IM room resume pending",
            error
        )
    }
    callback.respond(
        0,
        "already_in_room",
        JSONObject()
            .put("roomId", request.roomId)
            .put("rtcUpgradedInPlace", request.rtcUpgradedInPlace)
    )
}
