/*
 * Uploads a local media file for the bridge and reports the server's JSON response through the
 * callback. The input path is checked first, then UploadPreparationTask produces the file to send.
 * That file may be a temporary copy under the app cache directory, which the finally block
 * deletes. A response counts as success only when it carries a non-blank path field.
 */
package app.bridge

import app.bridge.SdkRuntime as ImManager
import app.logging.BridgeLogger
import version.VersionInfo
import app.scanner.ScanRequestException
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import widget.BridgeCallback

class MediaUploadTask(
    private val path: String?,
    private val callback: BridgeCallback,
    private val mediaType: String,
    private val bridgeTask: BridgeHost,
    private val listener: VersionInfo
) : suspend (CoroutineScope) -> Unit {
    /** Java builds the task as a coroutine block, passing a completion that the block ignores. */
    constructor(
        path: String?,
        callback: BridgeCallback,
        mediaType: String,
        bridgeTask: BridgeHost,
        listener: VersionInfo,
        completion: Continuation<*>?
    ) : this(path, callback, mediaType, bridgeTask, listener)

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // Temporary copy made for the upload; removed once the upload has finished
        var tempFile: java.io.File? = null
        try {
            val input = java.io.File(path)
            // A missing path or a directory answers 400 without touching the SDK; a null path
            // makes the File constructor throw, which ends in the 500 branch.
            if (!input.exists() || !input.isFile) {
                callback.onResult(400, "file not found", null)
                return
            }
            val context = ImManager.appContext ?: throw IllegalStateException("LiveSDK is not initialized")
            val prepared = UploadPreparationTask(input, context.cacheDir, mediaType).run()
            // Only a file flagged temporary is remembered for deletion, so a non-temporary
            // prepared file is left in place.
            if (prepared.temporary) {
                tempFile = prepared.file
            }
            val payload = ImManager.requireAuth().uploadFile(prepared.file, mediaType, prepared.fileName, listener) as JSONObject
            if (payload.optString("path").isBlank()) {
                throw IllegalStateException("upload response missing path")
            }
            callback.onResult(0, "success", payload)
        } catch (e: Throwable) {
            BridgeLogger.error("BridgeDispatcher", "media_upload failed", e)
            // An HTTP status from 400 to 599 on a ScanRequestException is passed through. For
            // example, 413 stays 413, while 302 or any other exception type becomes 500.
            val code = (e as? ScanRequestException)?.takeIf { it.httpStatus in 400..599 }?.httpStatus ?: 500
            callback.onResult(code, e.message ?: "upload failed", null)
        } finally {
            tempFile?.delete()
        }
    }
}
