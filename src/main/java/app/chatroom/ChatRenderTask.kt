/*
 * Holds up to three untyped arguments and an integer kind, and on invoke casts them to the types
 * that kind expects and runs one action. Kind 0 initializes the chat client for a room under a
 * shared lock. Kind 1 renews the chat token. Kind 2 returns a live surface to its original parent,
 * and kind 3 marks a capture as finished and cancels its pending timeout. Chat results reach
 * callers through ChatCallback codes. The return value is Unit for every known kind, and any other
 * kind throws.
 */
package app.chatroom

import android.graphics.RectF
import android.opengl.GLES20
import android.os.Handler
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.web.LiveGestureFrameLayout
import io.agora.chat.ChatClient
import io.agora.chat.ChatOptions
import java.nio.FloatBuffer
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Ref

/**
 * Runs one of several deferred actions, selected by [kind].
 */
class ChatRenderTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any {

    /**
     * Builds a kind 1 task that puts the token in first and the callback in third, which is where
     * the token-renewal branch reads them.
     */
    constructor(
        token: String,
        service: RoomHistoryFetcher,
        callback: ChatCallback,
        manager: ImManager,
    ) : this(token, service, callback, 1)


    override fun invoke(): Any = when (kind) {
        0 -> {
            val roomId = first as String
            val callback = second as ChatCallback
            val manager = third as ImManager

            val activeRoomId = ImManager.activeRoomId
            // Result codes are -3 when a different room already owns the client, 0 when the client
            // is ready and -1 when init throws. For example, activeRoomId "a" with roomId "b"
            // yields -3 without touching the client.
            when {
                activeRoomId != null && activeRoomId != roomId -> {
                    callback.onResult(-3)
                }
                activeRoomId == roomId -> {
                    manager.initialized.set(true)
                    callback.onResult(0)
                }
                else -> {
                    // This check runs outside the lock. The branch below re-reads activeRoomId and
                    // initialized under ImManager.lock because another task may have changed them
                    // between this check and taking the lock.
                    if (manager.initialized.get()) {
                        callback.onResult(0)
                    } else {
                        try {
                            synchronized(ImManager.lock) {
                                val rid = ImManager.activeRoomId
                                if (rid != null && rid != roomId) {
                                    callback.onResult(-3)
                                } else {
                                    if (!manager.initialized.get()) {
                                        val options = ChatOptions().apply {
                                            // The room id is passed as the app key, and auto login
                                            // is turned off.
                                            setAppKey(roomId)
                                            setAutoLogin(false)
                                            setUseAgoraChatDomain(true)
                                        }
                                        ChatClient.getInstance().init(manager.context, options)
                                        ChatClient.getInstance().setDebugMode(false)
                                        // activeRoomId is set only after init returns, so a
                                        // throwing init leaves it unchanged and reports -1.
                                        ImManager.activeRoomId = roomId
                                        manager.initialized.set(true)
                                        ImManager.logInfo("ChatClient initialized")
                                    }
                                    callback.onResult(0)
                                }
                            }
                        } catch (throwable: Throwable) {
                            ImManager.logError("ChatClient init failed", throwable)
                            callback.onResult(-1)
                        }
                    }
                }
            }
            Unit
        }
        1 -> {
            val callback = third as ChatCallback
            try {
                val instance = ChatClient.getInstance()
                // ChatLoginListener delivers the renewal outcome to the callback; only a
                // synchronous throw becomes -1 here.
                instance.renewToken(first as String, ChatLoginListener(callback))
            } catch (throwable: Throwable) {
                ImManager.logError("renewToken throw", throwable)
                callback.onResult(-1)
            }
            Unit
        }
        2 -> {
            val host = first as LiveContainerFragment
            val root = second as LiveGestureFrameLayout
            val originalParent = third as ViewGroup
            // The surface is reparented first, insets are then requested on root, and only after
            // that is the surface recovered.
            host.moveSurfaceToOriginalParent(root, originalParent)
            ViewCompat.requestApplyInsets(root)
            host.recoverSurfaceAfterWindowMove()
            Unit
        }
        3 -> {
            val finished = first as Ref.BooleanRef
            // The flag is set first. The timeout Runnable must already be stored in the ObjectRef,
            // or UninitializedPropertyAccessException is thrown after the flag is set.
            finished.element = true
            val handler = (second as CaptureHost).handler as Handler
            val timeout = (third as Ref.ObjectRef<*>).element
                ?: throw UninitializedPropertyAccessException("timeout")
            handler.removeCallbacks(timeout as Runnable)
            Unit
        }
        else -> throw IllegalArgumentException("ChatRenderTask kind $kind: library lambda, see ChatLibraryLambdas")
    }
}
