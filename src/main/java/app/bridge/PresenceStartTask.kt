/*
 * Runs one presence heartbeat for a room on Dispatchers.IO, using the auth object from
 * ImManager.requireAuth().
 */
package app.bridge

import app.bridge.SdkRuntime as ImManager
import app.scanner.RequestListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PresenceStartTask {
    suspend fun run(roomId: Long, session: RequestListener) {
        val api = ImManager.requireAuth()
        withContext(Dispatchers.IO) {
            PresenceHeartbeatTask(session, api, roomId).run()
        }
    }
}
